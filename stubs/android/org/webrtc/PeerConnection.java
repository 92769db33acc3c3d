/*
 * Stand-in for the native WebRTC library (org.webrtc): no JVM build exists; a peer connection
 * that negotiates but carries no media. createOffer writes an SDP offer from the transceivers
 * (one audio m-line each, direction and track written in); setLocalDescription takes the offer,
 * then gathers one host candidate; setRemoteDescription checks the answer against the offer, and
 * once it is set ICE and the connection go CHECKING/CONNECTING then CONNECTED. dispose() closes
 * the connection (CLOSED). No ICE server is contacted and no media flows. Every callback runs on
 * the factory's signaling thread, in order.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The ICE states here stop at CLOSED and lack the library's COMPLETED, DISCONNECTED and
     * FAILED, so an observer of this stub never sees a lost or failed connection.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_INSECURE_NO_CHECK }

    /**
     * Only STABLE, HAVE_LOCAL_OFFER and CLOSED exist here; the library also has the remote-offer
     * and provisional-answer states, since it can answer as well as offer.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        final String uri;
        final String username;
        final String password;
        final TlsCertPolicy tlsCertPolicy;

        private IceServer(String uri, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.uri = uri;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy;

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password, tlsCertPolicy);
            }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CRLF = "\r\n";
    private static final String CLOSED_ERROR = "PeerConnection is closed.";

    private final Observer observer;
    private final Executor signalingThread;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String cname = randomString(16);
    private final String fingerprint = randomFingerprint();
    private final String localCandidate;
    private int sessionVersion = 1;
    private boolean closed;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(Observer observer, Executor signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
        // The only local candidate is a host entry on the loopback address with a random port from
        // 49152 to 65535; the library gathers its candidates from the device's network interfaces.
        this.localCandidate = "candidate:" + (RANDOM.nextInt(Integer.MAX_VALUE)) + " 1 udp 2122260223 127.0.0.1 "
                + (49152 + RANDOM.nextInt(16384)) + " typ host generation 0 ufrag " + iceUfrag;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        if (track == null) {
            throw new NullPointerException("No MediaStreamTrack specified for addTransceiver.");
        }
        // Every transceiver made from a track is audio here, whatever the track; the library takes
        // the media type from the track itself.
        return addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, track, init);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        return addTransceiver(mediaType, null, init);
    }

    private RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track,
            RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("C++ addTransceiver failed.");
            }
            RtpSender sender = new RtpSender(track, RANDOM.nextInt(Integer.MAX_VALUE) + 1L);
            transceiver = new RtpTransceiver(mediaType, init.direction, sender);
            transceivers.add(transceiver);
        }
        signalingThread.execute(() -> {
            if (!isClosed()) {
                observer.onRenegotiationNeeded();
            }
        });
        return transceiver;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /**
     * The constraints are ignored and the offer is built from the transceivers alone, while the
     * library applies offer constraints.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            String offer;
            synchronized (this) {
                offer = closed ? null : buildOffer();
            }
            if (offer == null) {
                sdpObserver.onCreateFailure("CreateOffer called when " + CLOSED_ERROR);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            String error;
            boolean gather = false;
            synchronized (this) {
                error = checkLocalOffer(sdp);
                if (error == null) {
                    localDescription = sdp;
                    signalingState = SignalingState.HAVE_LOCAL_OFFER;
                    if (iceGatheringState == IceGatheringState.NEW) {
                        iceGatheringState = IceGatheringState.GATHERING;
                        gather = true;
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (gather) {
                gatherCandidates();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            String error;
            int receivingTracks = 0;
            synchronized (this) {
                error = checkRemoteAnswer(sdp);
                if (error == null) {
                    remoteDescription = sdp;
                    signalingState = SignalingState.STABLE;
                    for (String line : sdp.description.split("\r?\n")) {
                        if (line.startsWith("a=candidate:")) {
                            remoteCandidates.add(line.substring(2));
                        }
                    }
                    // onAddTrack fires once per transceiver not set to SEND_ONLY, counted from the
                    // local directions; the answer's own direction lines, which the library
                    // parses, are not read.
                    for (RtpTransceiver transceiver : transceivers) {
                        if (transceiver.getDirection() != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) {
                            receivingTracks++;
                        }
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(SignalingState.STABLE);
            for (int i = 0; i < receivingTracks; i++) {
                observer.onAddTrack(new RtpReceiver(), new MediaStream[0]);
            }
            sdpObserver.onSetSuccess();
            // connect() reaches CONNECTED at once, with no connectivity check and no remote
            // candidate needed, where the library must first reach the peer over ICE.
            connect();
        });
    }

    /** An empty candidate marks the end of the remote candidates. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null) {
            return false;
        }
        if (!candidate.sdp.isEmpty()) {
            // Candidate text is stored unchecked; the library rejects a candidate line it cannot
            // parse.
            remoteCandidates.add(candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp);
        }
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        signalingThread.execute(() -> callback.onStatsDelivered(collectStats()));
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /** Closes the connection; the observer then gets the CLOSED states and nothing more. */
    public void dispose() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
        }
        signalingThread.execute(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private void gatherCandidates() {
        if (isClosed()) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Every m-line is bundled on the first one, so only mid 0 gets a candidate.
        observer.onIceCandidate(new IceCandidate("0", 0, localCandidate));
        synchronized (this) {
            if (closed) {
                return;
            }
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connect() {
        synchronized (this) {
            if (closed || connectionState != PeerConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
            connectionState = PeerConnectionState.CONNECTING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        synchronized (this) {
            if (closed) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
            connectionState = PeerConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /**
     * Only an offer set while STABLE is accepted, and the SDP is checked only for a leading v=;
     * the library also takes local answers and rejects SDP it cannot fully parse.
     */
    private String checkLocalOffer(SessionDescription sdp) {
        if (closed) {
            return CLOSED_ERROR;
        }
        if (sdp == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        if (sdp.type != SessionDescription.Type.OFFER) {
            return "Only a local offer can be set on this stand-in, not " + sdp.type;
        }
        if (signalingState != SignalingState.STABLE) {
            return "Failed to set local offer sdp: Called in wrong state: " + signalingState;
        }
        if (!sdp.description.startsWith("v=")) {
            return "Failed to parse SessionDescription. Expect line: v=";
        }
        return null;
    }

    private String checkRemoteAnswer(SessionDescription sdp) {
        if (closed) {
            return CLOSED_ERROR;
        }
        if (sdp == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        if (sdp.type != SessionDescription.Type.ANSWER) {
            return "Only a remote answer can be set on this stand-in, not " + sdp.type;
        }
        if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            return "Failed to set remote answer sdp: Called in wrong state: " + signalingState;
        }
        if (!sdp.description.startsWith("v=")) {
            return "Failed to parse SessionDescription. Expect line: v=";
        }
        int mediaSections = 0;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (!line.startsWith("m=audio ")) {
                    return "Failed to set remote answer sdp: media type of " + line + " doesn't match the offer.";
                }
                mediaSections++;
            }
        }
        if (mediaSections != countMediaSections(localDescription.description)) {
            return "Failed to set remote answer sdp: The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
        }
        return null;
    }

    private static int countMediaSections(String sdp) {
        int count = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                count++;
            }
        }
        return count;
    }

    private String buildOffer() {
        sessionVersion++;
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        sdp.append("a=group:BUNDLE");
        for (int i = 0; i < transceivers.size(); i++) {
            sdp.append(' ').append(i);
        }
        sdp.append(CRLF);
        sdp.append("a=msid-semantic: WMS").append(CRLF);
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver transceiver = transceivers.get(i);
            RtpSender sender = transceiver.getSender();
            MediaStreamTrack track = sender.track();
            boolean sending = transceiver.getDirection() != RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111").append(CRLF);
            sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=ice-ufrag:").append(iceUfrag).append(CRLF);
            sdp.append("a=ice-pwd:").append(icePwd).append(CRLF);
            sdp.append("a=ice-options:trickle").append(CRLF);
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF);
            sdp.append("a=setup:actpass").append(CRLF);
            sdp.append("a=mid:").append(i).append(CRLF);
            sdp.append("a=").append(directionAttribute(transceiver.getDirection())).append(CRLF);
            if (sending && track != null) {
                sdp.append("a=msid:- ").append(track.id).append(CRLF);
            }
            sdp.append("a=rtcp-mux").append(CRLF);
            sdp.append("a=rtpmap:111 opus/48000/2").append(CRLF);
            sdp.append("a=fmtp:111 minptime=10;useinbandfec=1").append(CRLF);
            if (sending) {
                sdp.append("a=ssrc:").append(sender.ssrc).append(" cname:").append(cname).append(CRLF);
            }
        }
        return sdp.toString();
    }

    /**
     * Stats cover only the candidates and one candidate pair; the library's report also holds
     * transport, codec and RTP stream entries.
     */
    private synchronized RTCStatsReport collectStats() {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        if (iceGatheringState == IceGatheringState.NEW) {
            return new RTCStatsReport(stats);
        }
        String localId = "RTCIceCandidate_local";
        stats.put(localId, candidateStats("local-candidate", localCandidate));
        if (!remoteCandidates.isEmpty()) {
            String remoteId = "RTCIceCandidate_remote";
            stats.put(remoteId, candidateStats("remote-candidate", remoteCandidates.get(0)));
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("state", connectionState == PeerConnectionState.CONNECTED ? "succeeded" : "in-progress");
            pair.put("localCandidateId", localId);
            pair.put("remoteCandidateId", remoteId);
            stats.put("RTCIceCandidatePair_local_remote", new RTCStats("candidate-pair", pair));
        }
        return new RTCStatsReport(stats);
    }

    /** Candidate line: candidate:foundation component protocol priority ip port typ type ... */
    private static RTCStats candidateStats(String type, String candidate) {
        Map<String, Object> members = new LinkedHashMap<>();
        String[] fields = candidate.trim().split("\\s+");
        if (fields.length >= 8) {
            if (type.equals("local-candidate")) {
                members.put("networkType", "unknown");
            }
            members.put("ip", fields[4]);
            try {
                members.put("port", Integer.valueOf(fields[5]));
            } catch (NumberFormatException e) {
                members.put("port", fields[5]);
            }
            members.put("protocol", fields[2]);
            members.put("candidateType", fields[7]);
        }
        return new RTCStats(type, members);
    }

    private static String directionAttribute(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            default:
                return "sendrecv";
        }
    }

    private static String randomString(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    /**
     * The fingerprint is 32 random bytes, not the SHA-256 digest of a certificate as in the
     * library.
     */
    private static String randomFingerprint() {
        byte[] digest = new byte[32];
        RANDOM.nextBytes(digest);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                text.append(':');
            }
            text.append(String.format("%02X", digest[i] & 0xff));
        }
        return text.toString();
    }
}
