/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; a remote media stream, only
 * passed through PeerConnection.Observer callbacks.
 */
package org.webrtc;

public class MediaStream {
    MediaStream() {
    }
}
