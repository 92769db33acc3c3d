/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the receiving side of a
 * transceiver, handed to PeerConnection.Observer.onAddTrack when a remote answer is set.
 */
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}
