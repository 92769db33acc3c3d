/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; a transceiver with its media
 * type, direction and sender, as PeerConnection.addTransceiver makes it.
 */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpTransceiverDirection direction;
    private final RtpSender sender;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpSender sender) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = sender;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    public RtpSender getSender() {
        return sender;
    }
}
