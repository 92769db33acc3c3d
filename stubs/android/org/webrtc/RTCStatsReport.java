/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; the report PeerConnection.getStats
 * delivers: statistics entries by id.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
