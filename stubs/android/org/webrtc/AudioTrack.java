/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; a local audio track made by
 * PeerConnectionFactory.createAudioTrack.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
