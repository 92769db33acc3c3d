/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the sending side of a
 * transceiver: holds the track being sent (or none) and the SSRC written into offers.
 */
package org.webrtc;

public class RtpSender {
    final long ssrc;
    private MediaStreamTrack track;

    RtpSender(MediaStreamTrack track, long ssrc) {
        this.track = track;
        this.ssrc = ssrc;
    }

    public synchronized MediaStreamTrack track() {
        return track;
    }

    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }
}
