/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; one statistics entry (type
 * and members) of a PeerConnection.getStats report.
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
