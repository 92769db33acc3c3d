/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; a data channel, only named by
 * PeerConnection.Observer.onDataChannel (audio-only connections never open one).
 */
package org.webrtc;

public class DataChannel {
    DataChannel() {
    }
}
