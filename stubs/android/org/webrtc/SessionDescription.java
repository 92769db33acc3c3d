/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; an SDP text with its type,
 * as PeerConnection creates and accepts it.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
