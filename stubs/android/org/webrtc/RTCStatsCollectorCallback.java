/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the callback of
 * PeerConnection.getStats, called on the factory's signaling thread.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
