/*
 * Keeps one Janus audiobridge room (PTT or TTS) and its WebRTC peer connection in step with the
 * latest connect arguments, using a single coroutine loop. connect and disconnect store the
 * arguments and call updateConnectionState, which either launches that loop or cancels the running
 * one. A cancelled loop calls updateConnectionState again as it ends, so the next run picks up
 * fresh inputs. Each pass of the loop takes one plugin step (attach, join, changeroom or
 * configure) and records it in currentAction, and every such change recomputes a RoomState that is
 * posted to the handler. createAudiobridge must run before any member reads audiobridge.
 */
package ai.alo.sdk

import ai.alo.sdk.audio.AudioOutputManager
import ai.alo.sdk.janus.Audiobridge
import ai.alo.sdk.janus.JanusClient
import ai.alo.sdk.janus.JanusHandleEvent
import ai.alo.sdk.janus.JanusPeerConnection
import ai.alo.sdk.janus.JanusPlugin
import ai.alo.sdk.janus.TrickleEvent

import android.content.Context
import android.os.Handler

import java.util.concurrent.CancellationException

import kotlin.properties.Delegates
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.PeerConnectionState

/**
 * stateChanged is called only from blocks posted to handler, and only when the posted state
 * differs from the current one.
 */
internal class AudioRoom(
    private val roomType: RoomType,
    private val audioOutputManager: AudioOutputManager,
    private val applicationContext: Context,
    private val handler: Handler,
    private val scope: CoroutineScope,
    private val stateChanged: (AudioRoom, RoomState) -> Unit,
) {

    enum class RoomType {
        PTT, TTS
    }

    private val logCategory = when (roomType) {
        RoomType.PTT -> "Audio Room"
        RoomType.TTS -> "TTS Audio Room"
    }

    /**
     * Used only to encode UserContext and PttContext, so ignoreUnknownKeys has no effect here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Set by createAudiobridge. Reading it earlier, for example through webRtcUp, computedState or
     * the server mute calls, throws UninitializedPropertyAccessException.
     */
    lateinit var audiobridge: Audiobridge
        private set

    /**
     * Holds candidates from the current peer connection until they can be trickled; null entries
     * are passed to sendTrickle as they are. It is cleared whenever the connection is closed.
     */
    private val cachedOutIceCandidates = mutableListOf<IceCandidate?>()

    /**
     * Stays false while the loop or any step is still running, even if the peer connection is
     * already CONNECTED.
     */
    val webRtcUp: Boolean
        get() = audiobridge.state == JanusPlugin.State.Joined && stateManageJob == null && currentAction == null && peerConnection?.connectionState == PeerConnectionState.CONNECTED

    /**
     * Any assignment sets the flag, even one with an equal value. If connect is called while
     * configure runs, the flag stays true and the loop does not stop at its exit check, so it
     * makes another pass with the new arguments.
     */
    private var connectArguments by Delegates.observable<ConnectArguments?>(null) { _, _, _ ->
        connectArgumentsChanged = true
    }
    data class ConnectArguments(
        val roomId: String,
        val deviceId: String,
        val userId: String,
        val token: String?,
        val iceServers: List<IceServer>
    )

    /**
     * A completed trickle becomes a null candidate. Incoming candidates are dropped while no peer
     * connection exists.
     */
    private fun onTrickleEvent(event: TrickleEvent) {
        val candidate = if (event.candidate.completed) null else {
            IceCandidate(event.candidate.sdpMid, event.candidate.sdpMLineIndex, event.candidate.candidate)
        }
        peerConnection?.addIceCandidate(candidate)
    }

    /**
     * Reset by the loop each time it reads connectArguments and checked before it exits, so
     * arguments set in the middle of a pass are not lost.
     */
    private var connectArgumentsChanged = false

    /**
     * Every assignment, including the reset to null in the step methods, triggers updateRoomState.
     */
    private var currentAction by Delegates.observable<AudioBridgeAction?>(null) { _, _, _ -> updateRoomState() }
    private enum class AudioBridgeAction {
        Attaching, Joining, ChangingRoom, ConfiguringWebRtc, HangingUpAndLeaving, Detaching
    }

    var peerConnection: JanusPeerConnection? = null
        private set

    // Set from Options; a peer connection built with other options is rebuilt.
    var webRTCOptions = WebRTCOptions()

    /**
     * Only FAILED restarts management, and only while no loop runs; during a loop, configure's
     * wait handles the connection state.
     */
    private fun onPeerConnectionStateChanged(state: PeerConnectionState) {
        if (stateManageJob == null) when (state) {
            PeerConnectionState.FAILED -> {
                updateConnectionState()
            }
            else -> {

            }
        }
    }

    /**
     * Clearing the cache keeps candidates of a discarded connection from being trickled for the
     * next one.
     */
    private fun closePeerConnection() {
        peerConnection?.close()
        peerConnection = null
        cachedOutIceCandidates.clear()
    }

    private var stateManageJob by Delegates.observable<Job?>(null) { _, _, _ ->
        updateRoomState()
    }

    /**
     * For example, Joined with the peer connection still CONNECTING gives Attaching, and Detached
     * while Attaching is in progress gives Attaching.
     */
    private val computedState
        get() = when (audiobridge.state) {
            JanusPlugin.State.Detached -> if (currentAction == null) RoomState.Detached else RoomState.Attaching
            JanusPlugin.State.Attached -> RoomState.Attaching
            JanusPlugin.State.Joined -> if (webRtcUp) RoomState.Attached else RoomState.Attaching
        }

    /**
     * The state is computed on the calling thread and only assigned on the handler, so each post
     * carries the value from the moment of the call.
     */
    private fun updateRoomState() {
        val computed = computedState
        handler.post {
            state = computed
        }
    }

    var state by Delegates.observable(RoomState.Detached) { _, oldValue, newValue ->
        if (newValue != oldValue)
            stateChanged(this, newValue)
    }

    /**
     * Like the other step methods, it sets currentAction for the call's duration and clears it in
     * finally, including on cancellation.
     */
    private suspend fun attach(): Boolean {
        currentAction = AudioBridgeAction.Attaching
        try {
            return audiobridge.attach()
        } finally {
            currentAction = null
        }
    }

    private suspend fun detach() {
        currentAction = AudioBridgeAction.Detaching
        try {
            audiobridge.detach()
        } finally {
            currentAction = null
        }
    }

    private suspend fun join(connectArguments: ConnectArguments): Boolean {
        currentAction = AudioBridgeAction.Joining
        try {
            return audiobridge.join(
                connectArguments.roomId,
                connectArguments.userId,
                json.encodeToString(UserContext(connectArguments.deviceId)),
                connectArguments.token
            )

        } finally {
            currentAction = null
        }
    }

    private suspend fun hangUpAndLeave() {
        currentAction = AudioBridgeAction.HangingUpAndLeaving
        try {
            audiobridge.hangUpAndLeave()
        } finally {
            currentAction = null
        }
    }

    /**
     * A failed changeroom is followed by leave(). The result is still false, so the loop counts
     * the step as failed.
     */
    private suspend fun changeRoom(connectArguments: ConnectArguments): Boolean {
        currentAction = AudioBridgeAction.ChangingRoom
        try {
            return if (!audiobridge.changeroom(
                    connectArguments.roomId,
                    connectArguments.userId,
                    json.encodeToString(UserContext(connectArguments.deviceId)),
                    connectArguments.token
                )
            ) {
                audiobridge.leave()
                false
            } else true
        } finally {
            currentAction = null
        }
    }

    /**
     * Reuses the existing peer connection or builds one from the current arguments, options and
     * required output usage, then acts according to its connection state.
     */
    private suspend fun configure(connectArguments: ConnectArguments): Boolean {
        currentAction = AudioBridgeAction.ConfiguringWebRtc
        val flushCachedOutIceCandidates = {
            if (cachedOutIceCandidates.isNotEmpty()) {
                for (candidate in cachedOutIceCandidates) {
                    audiobridge.sendTrickle(candidate)
                }
                cachedOutIceCandidates.clear()
            }
        }
        val peerConnection = peerConnection ?: JanusPeerConnection(
            logCategory,
            connectArguments.iceServers,
            audioOutputManager.requiredUsage,
            webRTCOptions,
            applicationContext,
            handler,
            { _, candidate ->
                // Outgoing candidates are held back while WebRTC is being configured
                cachedOutIceCandidates.add(candidate)
                // Candidates arriving while the step runs stay cached. After the step, each new
                // candidate flushes the whole cache, itself included.
                if (currentAction != AudioBridgeAction.ConfiguringWebRtc)
                    flushCachedOutIceCandidates()
            },
            { _, state -> onPeerConnectionStateChanged(state) }
        ).also { peerConnection = it }

        val isPtt = roomType == RoomType.PTT
        try {
            when (peerConnection.connectionState) {
                PeerConnectionState.NEW -> {
                    peerConnection.prepare(isPtt)?.let {
                        // A null offer from prepare or a null answer throws, which leads to the
                        // catch below: the connection is closed and false is returned.
                        val jsep = audiobridge.configure(it.description) ?: throw RuntimeException()
                        peerConnection.setRemoteDescription(jsep.sdp)
                        // The PTT mic stays detached and output stays muted until attachMic and
                        // muteOutput(false) are called.
                        if (isPtt)
                            peerConnection.detachMic()
                        peerConnection.muteOutput(true)
                        // Cached candidates are sent only after the answer has been applied.
                        flushCachedOutIceCandidates()
                        Log.d(TAG, logCategory, "Waiting peer connection...")
                        peerConnection.waitConnected_throws()
                        Log.d(TAG, logCategory, "Peer connection wait finished")
                    } ?: throw RuntimeException()
                }
                PeerConnectionState.CONNECTING, PeerConnectionState.DISCONNECTED -> {
                    Log.d(TAG, logCategory, "Waiting peer connection...")
                    peerConnection.waitConnected_throws()
                    Log.d(TAG, logCategory, "Peer connection wait finished")
                }
                // Returns true without a connection, so the next loop pass finds no CONNECTED
                // connection and builds a fresh one in the NEW state.
                PeerConnectionState.CLOSED, PeerConnectionState.FAILED -> closePeerConnection()
                else -> {}
            }
        } catch (e: Throwable) {
            // TimeoutCancellationException is a subclass of CancellationException, so it must be
            // checked first. Cancellation is not rethrown; the loop then ends on its isActive
            // check.
            if (e is TimeoutCancellationException)
                Log.d(TAG, logCategory, "Peer connection configure cancelled by timeout")
            else if (e is CancellationException)
                Log.d(TAG, logCategory, "Peer connection configure cancelled")
            else e.message?.let {
                Log.e(TAG, logCategory, "Peer connection configure failed with: $it")
            } ?: Log.e(TAG, logCategory, "Peer connection configure failed with: $e")
            closePeerConnection()
            return false
        } finally {
            currentAction = null
        }

        return true
    }

    private fun updateConnectionState() {
        // Nothing to do when no loop runs, there are no usable arguments or no Janus session, the
        // room is Detached and no peer connection exists.
        if (stateManageJob == null && ((connectArguments == null || audiobridge.janusConnection.state != JanusClient.State.SessionCreated) && state == RoomState.Detached) && peerConnection == null)
            return

        // A running loop is cancelled, not joined. Its tail calls this method again, which starts
        // a new loop with current inputs.
        stateManageJob?.let {
            Log.d(TAG, logCategory, "State management job already running. Cancelling job...")
            it.cancel()
            return
        }

        scope.launch {
            coroutineContext.job.also { stateManageJob = it }
            Log.d(TAG, logCategory, "Starting connect loop...")
            var reconnect = false
            var failed = false
            var delayCancelled = false
            while (isActive) {
                // Leaves the room first, then starts a new pass so the following steps see the
                // state after hang-up.
                if (reconnect) {
                    reconnect = false
                    if (audiobridge.state == JanusPlugin.State.Joined) {
                        hangUpAndLeave()
                    }
                    continue
                }
                // A peer connection outlives nothing but a joined room.
                if (audiobridge.state != JanusPlugin.State.Joined) {
                    closePeerConnection()
                }
                if (failed) {
                    try {
                        // nextLong excludes the upper bound, so the wait is 3000 to 6999 ms.
                        // Because reconnect skips this block, a failed configure first hangs up
                        // and only waits on the pass after that.
                        val delay = Random.nextLong(3000, 7000)
                        Log.w(TAG, logCategory, "Suspending connect loop for $delay ms due to error..")
                        delay(delay)
                        failed = false
                    } catch (e: CancellationException) {
                        delayCancelled = true
                        break
                    }
                }
                val connectArguments = connectArguments
                connectArgumentsChanged = false
                // Tears down the room when the arguments are gone or there is no session. If
                // connect or disconnect assigned new arguments during the teardown, the loop runs
                // again instead of ending.
                if (connectArguments == null || audiobridge.janusConnection.state != JanusClient.State.SessionCreated) {
                    Log.w(
                        TAG,
                        logCategory,
                        "${
                            if (connectArguments == null) "Connect arguments are missing." else if (audiobridge.janusConnection.state != JanusClient.State.SessionCreated) "Disconnected from Janus." else "??"
                        } Terminating connection loop."
                    )
                    closePeerConnection()
                    when (audiobridge.state) {
                        JanusPlugin.State.Attached, JanusPlugin.State.Joined -> detach()
                        else -> {}
                    }
                    if (!connectArgumentsChanged)
                        break
                    continue
                }
                // Each pass takes at most one plugin step; later steps wait for the next pass.
                when (audiobridge.state) {
                    JanusPlugin.State.Detached -> {
                        failed = !attach()
                    }
                    JanusPlugin.State.Attached -> {
                        failed = !join(connectArguments)
                    }
                    JanusPlugin.State.Joined -> {
                        // The peer connection was built for a different output usage or other
                        // options and cannot be reused, so it is rebuilt after leaving the room.
                        if (peerConnection?.let { it.audioUsage != audioOutputManager.requiredUsage || it.webRTCOptions != webRTCOptions } == true) {
                            reconnect = true
                            closePeerConnection()
                            continue
                        }
                        val joinedRoom = audiobridge.joinedRoom
                        // A joined room without a room id counts as a failure.
                        failed = if (joinedRoom == null)
                            true
                        else if (joinedRoom != connectArguments.roomId)
                            !changeRoom(connectArguments)
                        else
                            !configure(connectArguments)
                        reconnect = failed
                    }
                }
                // Leaves the loop only when joined and connected with no newer arguments pending.
                if (audiobridge.state == JanusPlugin.State.Joined && peerConnection?.connectionState == PeerConnectionState.CONNECTED && !connectArgumentsChanged)
                    break
            }
            if (delayCancelled)
                Log.d(TAG, logCategory, "Connection loop cancelled")
            Log.d(TAG, logCategory, "Connect loop terminated...")
            // Cleared only if still this job, so a newer loop's record is not overwritten.
            if (stateManageJob == coroutineContext.job) {
                stateManageJob = null
            }
            // A cancelled run hands over to a new one; a run that ends normally does not restart
            // itself.
            if (coroutineContext.job.isCancelled) {
                updateConnectionState()
            }
        }
    }

    /**
     * Plugin state changes start management only while no loop runs. Trickle events go to the peer
     * connection, and all other events go to onEvent.
     */
    fun createAudiobridge(janusClient: JanusClient, onEvent: (JanusHandleEvent) -> Unit = {}) {
        val plugin = when (roomType) {
            RoomType.PTT -> Audiobridge.PTTAudiobridgePlugin
            RoomType.TTS -> Audiobridge.AudiobridgePlugin
        }
        audiobridge = Audiobridge(
            plugin,
            logCategory,
            janusClient,
            { _, _ ->
                if (stateManageJob == null) {
                    updateConnectionState()
                }
            }
        ) {
            if (it is TrickleEvent) onTrickleEvent(it) else onEvent(it)
        }
    }

    /**
     * A null or empty room id for this room type stores null, which behaves like disconnect.
     */
    fun connect(connectArguments: InternalConnectArguments) {
        val roomId = when (roomType) {
            RoomType.PTT -> connectArguments.roomId
            RoomType.TTS -> connectArguments.ttsRoomId
        }
        this.connectArguments = if (roomId.isNullOrEmpty()) null else AudioRoom.ConnectArguments(
            roomId,
            connectArguments.deviceId,
            connectArguments.userId,
            connectArguments.token,
            connectArguments.iceServers
        )
        updateConnectionState()
    }

    /**
     * With no arguments, the loop closes the peer connection, detaches the plugin and ends.
     */
    fun disconnect() {
        connectArguments = null
        updateConnectionState()
    }

    /**
     * These calls do nothing while no peer connection exists.
     */
    fun muteOutput(mute: Boolean, delayed: Boolean = false) {
        peerConnection?.muteOutput(mute, delayed)
    }

    fun attachMic() {
        peerConnection?.attachMic()
    }

    fun detachMic() {
        peerConnection?.detachMic()
    }

    /**
     * Empty strings are turned into null before PttContext is encoded.
     */
    suspend fun unMuteOnServer(
        parentMessageId: String?,
        languageCode: String?
    ) = audiobridge.unMute(
        json.encodeToString(
            PttContext(
                parentMessageId.let { if (it.isNullOrEmpty()) null else it },
                languageCode.let { if (it.isNullOrEmpty()) null else it }
            )
        )
    )

    fun muteOnServer() = audiobridge.mute()

    companion object {
        private val TAG = Log.Source.AudioRoom
        @Deprecated("")
        private const val MaximumAllowedFailsCount = 10
    }
}
