/*
 * Runs one audio-only WebRTC peer connection that makes the offer, from setup through negotiation
 * to teardown. prepare builds the audio device module, factory and connection, then creates and
 * applies a local offer. The caller then passes the remote answer to setRemoteDescription, feeds
 * remote candidates through addIceCandidate, and can suspend in waitConnected_throws until the
 * connection reaches CONNECTED. Native observer callbacks are posted to the supplied handler, so
 * the cached states, the pending waiter and the caller's callbacks are all updated on that
 * handler's thread. attachMic, detachMic and muteOutput switch microphone sending and speaker
 * output on a live connection, and close releases everything and silences the callbacks.
 */
package ai.alo.sdk.janus

import ai.alo.sdk.AudioUsage
import ai.alo.sdk.IceServer
import ai.alo.sdk.Log
import ai.alo.sdk.WebRTCOptions

import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.os.Handler

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Each instance can be prepared once; its native objects live from a successful prepare until
 * close. The two callbacks are vars so that close can swap them for no-ops, and both are invoked
 * on the handler's thread.
 */
internal class JanusPeerConnection(
    private val logCategory: String,
    private val iceServers: List<IceServer>,
    internal val audioUsage: AudioUsage,
    internal val webRTCOptions: WebRTCOptions,
    applicationContext: Context,
    private val handler: Handler,
    private var onIceCandidate: (JanusPeerConnection, IceCandidate?) -> Unit,
    private var onConnectionStateChanged: (JanusPeerConnection, PeerConnection.PeerConnectionState) -> Unit
) : ContextWrapper(applicationContext) {
    companion object {
        private val TAG = Log.Source.JanusPeerConnection
        /**
         * Shared by every instance in the process, so PeerConnectionFactory.initialize runs only
         * for the first instance constructed.
         */
        private val peerConnectionFactoryInitialized = AtomicBoolean(false)

        /**
         * These keys are added only for WebRTCOptions fields that are non-null; unset options
         * leave the engine defaults in place.
         */
        private const val AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl"
        private const val ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation"
        private const val NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression"
        private const val HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter"

        /**
         * Upper bound, in milliseconds, that waitConnected_throws waits for CONNECTED before
         * withTimeout throws.
         */
        private const val PEER_CONNECTION_WAIT_TIMEOUT = 5_000L

        /**
         * Milliseconds between a delayed muteOutput call and the speaker actually being muted.
         */
        private const val MUTE_OUTPUT_DELAY = 1_000L
    }

    /**
     * These three stay null until prepare succeeds, and prepare uses all three being null as its
     * "not yet prepared" test.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var audioDeviceModule: AudioDeviceModule? = null
    private var peerConnection: PeerConnection? = null
    /**
     * Holds a pending delayed speaker mute so that a later muteOutput call or close can cancel it.
     */
    private var muteOutputRunnable: Runnable? = null
    // Every source made for a local track, disposed in close.
    private val audioSources = mutableListOf<AudioSource>()

    /**
     * Written only from handler-posted observer events and from close, and read by
     * waitConnected_throws to decide whether it needs to wait at all.
     */
    private var lastConnectionState = PeerConnection.PeerConnectionState.NEW
    val connectionState: PeerConnection.PeerConnectionState
        get() = lastConnectionState

    /**
     * Starts as CLOSED and is refreshed from the observer through the handler.
     */
    private var lastSignalingState = PeerConnection.SignalingState.CLOSED
    val signalingState: PeerConnection.SignalingState
        get() = lastSignalingState

    /**
     * The single suspended waitConnected_throws caller, if any. It is cleared when the connection
     * reaches a terminal state, when the wait is cancelled or times out, or when close runs.
     */
    private var connectedContinuation: Continuation<Unit>? = null

    init {
        // compareAndSet lets exactly one constructor win the race, even if instances are created
        // concurrently.
        if (peerConnectionFactoryInitialized.compareAndSet(false, true)) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).setEnableInternalTracer(true)
                    .createInitializationOptions()
            )
        }
    }

    /**
     * Returns null before prepare has created the factory. Each call makes a new AudioSource,
     * which is recorded for disposal in close, and a new track that always uses the id
     * "audioTrack".
     */
    private fun getLocalAudioTrack(): AudioTrack? = peerConnectionFactory?.let {
        val constraints = MediaConstraints()
        // The Boolean option is written as "true" or "false" through toString. For example,
        // echoCancellation = false adds the pair googEchoCancellation to "false".
        webRTCOptions.autoGainControl?.let {
            constraints.mandatory.add(MediaConstraints.KeyValuePair(AUTO_GAIN_CONTROL_CONSTRAINT, it.toString()))
        }
        webRTCOptions.echoCancellation?.let {
            constraints.mandatory.add(MediaConstraints.KeyValuePair(ECHO_CANCELLATION_CONSTRAINT, it.toString()))
        }
        webRTCOptions.noiseSuppression?.let {
            constraints.mandatory.add(MediaConstraints.KeyValuePair(NOISE_SUPPRESSION_CONSTRAINT, it.toString()))
        }
        webRTCOptions.highpassFilter?.let {
            constraints.mandatory.add(MediaConstraints.KeyValuePair(HIGH_PASS_FILTER_CONSTRAINT, it.toString()))
        }
        it.createAudioTrack("audioTrack", it.createAudioSource(constraints).also { source -> audioSources += source })
    }

    /**
     * @param sendAudio Add audio track for local audio sending.
     * @return SDP describing local state for remote end
     */
    suspend fun prepare(sendAudio: Boolean, muteOutput: Boolean = true): SessionDescription? {
        // Runs setup only on a fresh instance. A second call logs an error and returns null
        // without touching the existing connection.
        val connection = if (audioDeviceModule == null && peerConnectionFactory == null && peerConnection == null) {
            // With servers configured, each one is mapped to a native IceServer. If the list is
            // empty, a single public STUN server is used instead.
            val rtcConfig = if (iceServers.isNotEmpty()) {
                iceServers.map { serverConfig ->
                    PeerConnection.IceServer.builder(serverConfig.url).apply {
                        // Credentials are set only when non-empty, so servers without
                        // authentication pass just their URL.
                        if (serverConfig.username.isNotEmpty()) {
                            setUsername(serverConfig.username)
                        }
                        if (serverConfig.password.isNotEmpty()) {
                            setPassword(serverConfig.password)
                        }
                        if (serverConfig.url.startsWith("stun:", ignoreCase = true) || serverConfig.url.startsWith(
                                "turn:", ignoreCase = true
                            )
                        ) {
                            setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_INSECURE_NO_CHECK)
                        }
                    }.createIceServer()
                }
            } else {
                listOf(
                    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                        .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_INSECURE_NO_CHECK).createIceServer()
                )
            }.let { PeerConnection.RTCConfiguration(it) }.also { it.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }

            // Fixes the audio device module at a 16 kHz sample rate and tags its output with the
            // caller's AudioUsage.
            val adm =
                JavaAudioDeviceModule.builder(applicationContext).setAudioAttributes(AudioAttributes.Builder().setUsage(audioUsage.value).build())
                    .setSampleRate(16_000).createAudioDeviceModule()
            // Output starts muted by default (muteOutput = true) until muteOutput(false) is
            // called.
            adm.setSpeakerMute(muteOutput)

            val factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()

            // The fields are assigned only after the connection exists. A failed
            // createPeerConnection therefore leaves the instance unprepared, so prepare can be
            // retried.
            factory.createPeerConnection(rtcConfig, ConnectionObserver())?.also {
                audioDeviceModule = adm
                // The factory must be stored before getLocalAudioTrack runs on the next lines,
                // because that method returns null when the factory is missing.
                peerConnectionFactory = factory
                peerConnection = it
                // With sendAudio, a send-and-receive transceiver carries a fresh microphone track.
                // Otherwise a receive-only audio transceiver is added, so the offer still asks for
                // remote audio.
                if (sendAudio) {
                    it.addTransceiver(
                        getLocalAudioTrack(), RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    )
                } else {
                    it.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                    )
                }
            } ?: run {
                // Frees the factory and module that were just created, because no field holds them
                // yet.
                factory.dispose()
                adm.release()
                return null
            }
        } else {
            Log.e(TAG, logCategory, "trying prepare already prepared instance")
            return null
        }

        val constraints = MediaConstraints()
        // The offer asks for remote audio only, and no video.
        constraints.mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        constraints.mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false")

        // Bridges the callback-based createOffer into a suspension. A creation failure resumes
        // with an Exception that carries the native error text, and that exception propagates out
        // of prepare.
        val localSessionDescription = suspendCoroutine<SessionDescription?> { continuation ->
            connection.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    continuation.resume(sdp)
                    return
                }

                override fun onSetSuccess() {}

                override fun onCreateFailure(error: String?) {
                    Log.e(TAG, logCategory, "Create local description failed: $error")
                    continuation.resumeWithException(Exception(error))
                    return
                }

                override fun onSetFailure(error: String?) {}

            }, constraints)
        }

        // The offer must be applied locally before it is returned, so that later remote answers
        // and ICE gathering refer to it.
        suspendCoroutine<Unit> { continuation ->
            connection.setLocalDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    continuation.resume(Unit)
                    return
                }

                override fun onCreateSuccess(sdp: SessionDescription?) {}

                override fun onSetFailure(error: String?) {
                    Log.e(TAG, logCategory, "Set local description failed: $error")
                    continuation.resumeWithException(Exception(error))
                    return
                }

                override fun onCreateFailure(error: String?) {}
            }, localSessionDescription)
        }

        return localSessionDescription
    }

    /**
     * Always treats the text as an ANSWER, matching the offer that prepare produced. It throws
     * IllegalStateException before prepare or after close.
     */
    suspend fun setRemoteDescription(sdp: String) {
        Log.d(TAG, logCategory, "setRemoteDescription \"$sdp\"")

        suspendCoroutine<Unit> { continuation ->
            peerConnection?.run {
                setRemoteDescription(object : SdpObserver {
                    override fun onSetSuccess() {
                        continuation.resume(Unit)
                        return
                    }

                    override fun onCreateSuccess(sdp: SessionDescription?) {}

                    override fun onSetFailure(error: String?) {
                        Log.e(TAG, logCategory, "Set remote description failed: $error")
                        continuation.resumeWithException(Exception(error))
                        return
                    }

                    override fun onCreateFailure(error: String?) {}
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            } ?: continuation.resumeWithException(IllegalStateException("peerConnection is null"))
        }
    }

    /**
     * Does nothing when there is no connection. A null candidate is not dropped: a candidate with
     * empty mid and sdp at index 0 is added instead, and the log line shows it as
     * end-of-candidates.
     */
    fun addIceCandidate(iceCandidate: IceCandidate?) {
        Log.d(
            TAG,
            logCategory,
            "addIceCandidate: \"${if (iceCandidate == null) "0:0:candidate:a=end-of-candidates" else "${iceCandidate.sdpMid}:${iceCandidate.sdpMLineIndex}:${iceCandidate.sdp}"}\""
        )
        if (iceCandidate != null) {
            peerConnection?.addIceCandidate(iceCandidate)
        } else {
            peerConnection?.addIceCandidate(IceCandidate("", 0, ""))
        }
    }

    /**
     * Runs on the handler thread. It updates the cached state, settles any pending waiter, and
     * then forwards the state to the caller's callback.
     */
    private fun onConnectionStateChanged(state: PeerConnection.PeerConnectionState) {
        lastConnectionState = state
        connectedContinuation?.let { continuation ->
            when (state) {
                // FAILED, DISCONNECTED and CLOSED all end the wait with an exception, CONNECTED
                // ends it normally, and other states leave the waiter suspended. Resumption is
                // posted to the handler, and the field is cleared at once so that a waiter is
                // resumed only once.
                PeerConnection.PeerConnectionState.FAILED, PeerConnection.PeerConnectionState.DISCONNECTED, PeerConnection.PeerConnectionState.CLOSED -> {
                    handler.post { continuation.resumeWithException(RuntimeException("Connection failed")) }
                    connectedContinuation = null
                }
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    handler.post { continuation.resume(Unit) }
                    connectedContinuation = null
                }
                else -> {}
            }
        }
        onConnectionStateChanged.invoke(this, state)
    }

    /**
     * Only one waiter is allowed at a time. For example, when the cached state is NEW or
     * CONNECTING, this suspends until onConnectionStateChanged sees CONNECTED, or it throws after
     * 5 seconds.
     */
    suspend fun waitConnected_throws() {
        peerConnection ?: throw IllegalStateException("peerConnection is null")
        if (connectedContinuation != null) throw IllegalStateException("Already waiting")
        // Answers immediately from the cached state when it is already final, because no further
        // transition would resume the waiter.
        when (lastConnectionState) {
            PeerConnection.PeerConnectionState.CONNECTED -> return
            PeerConnection.PeerConnectionState.FAILED -> throw RuntimeException("Peer connection failed")
            PeerConnection.PeerConnectionState.CLOSED, PeerConnection.PeerConnectionState.DISCONNECTED -> throw IllegalStateException("Unexpected peer connection state")
            else -> withTimeout(PEER_CONNECTION_WAIT_TIMEOUT) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    connectedContinuation = continuation
                    // If the timeout or the caller's scope cancels the wait, the stored
                    // continuation is dropped so that a later state change does not resume it.
                    continuation.invokeOnCancellation {
                        connectedContinuation = null
                    }
                }
            }
        }
    }

    /**
     * Stops sending microphone audio on every audio transceiver that can send. The track is
     * disabled, then removed from the sender, and the second argument of setTrack hands the track
     * over to the sender.
     */
    fun detachMic() {
        val transceivers = peerConnection?.transceivers ?: return
        for (transceiver in transceivers) {
            if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && arrayOf(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                ).contains(transceiver.direction)
            ) {
                transceiver.sender.track()?.setEnabled(false)
                transceiver.sender.setTrack(null, true)
                Log.d(TAG, logCategory, "Sender track disabled")
            }
        }
    }

    /**
     * Creates one new track, backed by a new source that close disposes, and sets it on every
     * audio transceiver that can send. The track is made even if no transceiver matches.
     */
    fun attachMic() {
        val transceivers = peerConnection?.transceivers ?: return
        val track = getLocalAudioTrack() ?: return
        for (transceiver in transceivers) {
            if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && arrayOf(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                ).contains(transceiver.direction)
            ) {
                transceiver.sender.setTrack(track, true)
                transceiver.sender.track()?.setEnabled(true)
                Log.d(TAG, logCategory, "Sender track enabled")
            }
        }
    }

    /**
     * Any pending delayed mute is cancelled first, so a later unmute or immediate mute wins over
     * it. Nothing happens before prepare, because the module is then null.
     */
    fun muteOutput(mute: Boolean, delayed: Boolean = false) {
        muteOutputRunnable?.let {
            handler.removeCallbacks(it)
            muteOutputRunnable = null
        }

        audioDeviceModule?.let {
            if (mute) {
                if (delayed) {
                    // The runnable clears its own reference after running, so a later call does
                    // not try to remove a callback that has already fired.
                    muteOutputRunnable = Runnable {
                        it.setSpeakerMute(true)
                        muteOutputRunnable = null
                    }
                    handler.postDelayed(muteOutputRunnable!!, MUTE_OUTPUT_DELAY)
                } else {
                    it.setSpeakerMute(true)
                }
            } else {
                it.setSpeakerMute(false)
            }
        }
    }

    fun close() {
        // Callbacks already posted to the handler read these properties when they run, so after
        // close those posted callbacks reach the no-ops instead of the caller.
        onIceCandidate = { _, _ -> }
        onConnectionStateChanged = { _, _ -> }
        muteOutputRunnable?.let { handler.removeCallbacks(it) }
        muteOutputRunnable = null
        // The connection is disposed before its audio sources, the factory and the device module
        // that it was built from.
        peerConnection?.dispose()
        peerConnection = null
        audioSources.forEach { it.dispose() }
        audioSources.clear()
        lastConnectionState = PeerConnection.PeerConnectionState.CLOSED
        // A caller still suspended in waitConnected_throws is resumed with a CancellationException
        // on the handler thread.
        connectedContinuation?.let { continuation -> handler.post { continuation.resumeWithException(CancellationException()) } }
        connectedContinuation = null
        lastSignalingState = PeerConnection.SignalingState.CLOSED
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        audioDeviceModule?.release()
        audioDeviceModule = null
    }

    /**
     * Queries stats asynchronously and logs, from the stats callback, the local and remote
     * candidates of each candidate pair in state "succeeded". Missing candidate entries print as
     * null.
     */
    fun dumpSucceededIcePair() {
        val connection = peerConnection ?: return
        connection.getStats { rtcReport ->
            rtcReport.statsMap.filter { (_, rtcStats) ->
                rtcStats.type == "candidate-pair" && rtcStats.members["state"] == "succeeded"
            }.forEach { (_, icePairRtcStats) ->
                val localCandidateRtcStats = rtcReport.statsMap[icePairRtcStats.members["localCandidateId"]]
                val remoteCandidateRtcStats = rtcReport.statsMap[icePairRtcStats.members["remoteCandidateId"]]
                val localCandidateMembers = localCandidateRtcStats?.members
                val remoteCandidateMembers = remoteCandidateRtcStats?.members
                Log.i(
                    TAG,
                    logCategory,
                    "Succeeded ICE:\n\tLocal: {\n\t\tnetworkType: ${localCandidateMembers?.get("networkType")}" +
                        ",\n\t\tip: ${localCandidateMembers?.get("ip")}" +
                        ",\n\t\tport: ${localCandidateMembers?.get("port")}" +
                        ",\n\t\tprotocol: ${localCandidateMembers?.get("protocol")}" +
                        ",\n\t\tcandidateType: ${localCandidateMembers?.get("candidateType")}" +
                        "\n\t}\n\tRemote: {\n\t\tip: ${remoteCandidateMembers?.get("ip")}" +
                        ",\n\t\tport: ${remoteCandidateMembers?.get("port")}" +
                        ",\n\t\tprotocol: ${remoteCandidateMembers?.get("protocol")}" +
                        ",\n\t\tcandidateType: ${remoteCandidateMembers?.get("candidateType")}" +
                        "\n\t}"
                )
            }
        }
    }

    /**
     * Logs the states read straight from the native connection, which can differ from the cached
     * values that the handler has not yet updated.
     */
    fun dumpState() {
        val connection = peerConnection
        if (connection == null) {
            Log.d(TAG, logCategory, "state dump\npeerConnection is null")
        } else {
            Log.d(
                TAG,
                logCategory,
                """
                    state dump
                    SignalingState: ${connection.signalingState()}
                    ConnectionState: ${connection.connectionState()}
                    IceGatheringState: ${connection.iceGatheringState()}
                    IceConnectionState: ${connection.iceConnectionState()}
                """.trimIndent()
            )
        }
    }

    /**
     * Native callbacks may arrive on a WebRTC thread, so any state change or caller notification
     * is posted to the handler, while the other events are only logged.
     */
    private inner class ConnectionObserver : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {
            Log.d(TAG, logCategory, "Signaling state: $state")
            handler.post {
                lastSignalingState = state
            }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.d(TAG, logCategory, "IceConnection state: $state")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Log.d(TAG, logCategory, "onIceConnectionReceivingChange: $receiving")
        }

        /**
         * State handling is moved onto the handler thread, where the waiter and the cached state
         * are read.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            Log.d(TAG, logCategory, "PeerConnection state: $newState")

            handler.post {
                onConnectionStateChanged(newState)
            }
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            Log.d(TAG, logCategory, "IceGathering state: $state")
            // When gathering completes, the caller's candidate callback receives null, which marks
            // the end of local candidates.
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                handler.post { onIceCandidate(this@JanusPeerConnection, null) }
            }
        }

        /**
         * Each gathered local candidate is passed to the caller's callback on the handler thread.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            Log.d(TAG, logCategory, "onIceCandidate \"$candidate\"")
            handler.post { onIceCandidate(this@JanusPeerConnection, candidate) }
        }

        override fun onAddStream(mediaStream: MediaStream) {
            Log.d(TAG, logCategory, "onAddStream")
        }

        override fun onRenegotiationNeeded() {
            Log.d(TAG, logCategory, "onRenegotiationNeeded")
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            Log.d(TAG, logCategory, "onAddTrack")
        }

        override fun onDataChannel(dataChannel: DataChannel) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

        override fun onRemoveStream(mediaStream: MediaStream?) {}
    }
}
