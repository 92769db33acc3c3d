/*
 * Runs a push-to-talk client service: it owns the media-server (Janus) client, a PTT room and a
 * text-to-speech room, the PTT mutex client, presence, notification and store-and-forward clients,
 * audio output, key events and location tracking, and drives all of them from one Looper. The
 * public connect tears down whichever clients the new arguments make stale and launches a fetch,
 * while the InternalConnectArguments overload opens the connections, and tryConfigureWebRtc
 * attaches the rooms once a Janus session exists. Push-to-talk requests from hardware keys,
 * headset play/pause and the soft button all go through pttState, which either unmutes the PTT
 * room on the server under the mutex or records a store-and-forward message. The constructor must
 * be followed by onCreate before any connect, because janusClient and pttMutexClient are only
 * assigned there, and onDestroy disconnects everything before it cancels the scope.
 */
package ai.alo.sdk

import ai.alo.sdk.audio.AudioMessageQueue
import ai.alo.sdk.audio.AudioNotifications
import ai.alo.sdk.audio.AudioOutputManager
import ai.alo.sdk.audio.AudioRecorder
import ai.alo.sdk.audio.BroadcastAlertSingleton
import ai.alo.sdk.authentication.Authenticator
import ai.alo.sdk.authentication.RefreshTokenResponseData
import ai.alo.sdk.fetch.ConnectArgumentsFetcher
import ai.alo.sdk.iot_core.NotificationsClient
import ai.alo.sdk.iot_core.StoreForwardNotificationsClient
import ai.alo.sdk.janus.AnnouncementStartedEvent
import ai.alo.sdk.janus.AnnouncementStoppedEvent
import ai.alo.sdk.janus.JanusClient
import ai.alo.sdk.janus.LeavingEvent
import ai.alo.sdk.janus.MutedEvent
import ai.alo.sdk.janus.UnMutedEvent
import ai.alo.sdk.keys.KeysEventsHandler
import ai.alo.sdk.location.LocationTracker
import ai.alo.sdk.presence.PresenceClient
import ai.alo.sdk.pttmutex.PttMutexClient
import ai.alo.sdk.settings.PersistentSettings

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.google.android.gms.location.LocationRequest

import java.util.Date

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher

class ConnectionsManager(
    private val callbacks: StateCallbacks,
    applicationContext: Context,
    looper: Looper
) : ContextWrapper(applicationContext) {

    @Suppress("PrivatePropertyName", "MayBeConstant")
    companion object {
        const val OUT_OF_SERVICE_NOTIFICATION_DELAY = 3

        /**
         * togglePtt refuses to start or stop PTT until this many milliseconds have passed since
         * the last PttFailed notification.
         */
        const val POST_BONK_WAIT_MILLISECONDS = 3000

        const val DISABLE_IN_OUT_OF_SERVICE = true

        val TAG = Log.Source.ConnectionsManager

        /**
         * Adds to the caller's filter the broadcast actions that both KeysEventsHandler and
         * AudioOutputManager expect, so that one receiver can forward intents to
         * onReceiveBroadcast.
         */
        fun prepareBroadcastReceiverFilter(filter: IntentFilter) {
            KeysEventsHandler.prepareBroadcastReceiverFilter(filter)
            AudioOutputManager.prepareBroadcastReceiverFilter(filter)
        }

    }

    /**
     * PTT lifecycle. Starting and Stopping are transient states that the start paths recheck after
     * each suspending call, so that a release arriving mid-start can be detected.
     */
    enum class PttState {
        Idle,
        Starting,
        InProgress,
        Stopping
    }

    /**
     * Counts overlapping announcements. AnnouncementStarted adds one and AnnouncementStopped
     * subtracts one. The TTS room output is unmuted while the count is non-zero.
     */
    private var announcementsStarted: Int by ConnectionsManagerVetoableProperty(0, this)

    /**
     * While true, tryConfigureWebRtc and fetchConnectArguments return early, so no room is
     * attached and no second fetch is started during a fetch.
     */
    internal var fetching: Boolean = false

    /**
     * Recomputed by updateActivityState from service-only mode, live external arguments, location
     * tracking and store-and-forward notifications. startLocationTracking sets it directly.
     */
    var active: Boolean by ServiceActivityObserver(false, this)

    private val handler = Handler(looper)

    /**
     * All coroutines run on the looper's thread through the immediate dispatcher, so launched work
     * starts at once when already on that thread. The SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher().immediate)

    lateinit var audioOutputManager: AudioOutputManager

    internal var keysEventsHandler: KeysEventsHandler
    /**
     * Starts as a tracker with an empty callback. connect and disconnect tell it which disconnects
     * to expect, so those are not taken as loss of service.
     */
    internal var inService: InServiceTracker = InServiceTracker { }
    internal val callbacksProxy = ServiceStateCallbacksProxy(this, callbacks)
    private lateinit var janusClient: JanusClient
    lateinit var pttMutexClient: PttMutexClient
    private val presence: PresenceClient
    private val userNotifications: NotificationsClient
    private val storeForwardNotifications: StoreForwardNotificationsClient
    private val audioNotifications: AudioNotifications
    private val locationTracker: LocationTracker
    internal val connectArgumentsFetcher: ConnectArgumentsFetcher
    internal val audioRoom: AudioRoom
    internal val ttsAudioRoom: AudioRoom
    private var audioRecorder: AudioRecorder? = null

    /**
     * Every assignment goes through the PttStateObserver delegate, including the back-to-back
     * Starting and InProgress writes in intercomUnmute.
     */
    private var pttState: PttState by PttStateObserver(PttState.Idle, this)
    /**
     * Set when PTT starts in the real-time room. stopPtt and softPttButtonReleased check
     * inStoreForwardPtt first, so store-and-forward wins if both are set.
     */
    internal var inRealTimePtt = false
    internal var inStoreForwardPtt = false

    var options: Options by OptionsChangeObserver(Options(), this)

    private var waitingOutOfServiceNotification = false
    /**
     * Plays the OutOfService notification and clears the waiting flag.
     */
    private val outOfServiceNotificationRunnable: Runnable = Runnable {
        Log.d(TAG, "Playing OutOfService notification")
        playNotification(AudioNotifications.Type.OutOfService)
        waitingOutOfServiceNotification = false
    }



    internal var connectArguments: InternalConnectArguments? = null
    private var externalConnectArguments: ConnectArguments? = null
    private var presenceConnectArguments: PresenceConnectArguments? = null
    /**
     * Held true only while connect tears clients down, so the Janus disconnect callback neither
     * refetches nor reattaches rooms in the middle of that teardown.
     */
    private var reconnectLocked = false
    private var isServiceOnlyMode: Boolean = false
    /**
     * Context sent with server unmute and mutex connect. It is cleared when the room changes or on
     * disconnect.
     */
    private var parentMessageId: String = ""

    /**
     * The room counts as muted until PTT is InProgress. Starting still reports muted, because the
     * server unmute and mutex acquire may not have finished.
     */
    val roomMuted: Boolean
        get() = when (pttState) {
            PttState.Idle,
            PttState.Starting -> true
            PttState.InProgress,
            PttState.Stopping -> false
        }

    /**
     * Ranges from 0 to 2. Holding both the hardware key and the soft button gives 2, which makes
     * the soft-press path decline to start a second PTT.
     */
    internal val pttButtonsPressCount: Int
        get() = (if (keysEventsHandler.hardwarePttButtonPressed) 1 else 0) +
            (if (softPttButtonPressed) 1 else 0)

    private var softPttButtonPressed = false

    /**
     * Only SessionCreated maps to Connected. A Janus Connected state without a session still
     * reports Connecting, so tryConfigureWebRtc waits for the session. Reading this before
     * onCreate throws, because janusClient is lateinit.
     */
    val connectionState: MediaServerConnectionState
        get() = when (janusClient.state) {
            JanusClient.State.Disconnected -> MediaServerConnectionState.Disconnected
            JanusClient.State.Connecting -> MediaServerConnectionState.Connecting
            JanusClient.State.Connected -> MediaServerConnectionState.Connecting
            JanusClient.State.SessionCreated -> MediaServerConnectionState.Connected
            JanusClient.State.Disconnecting -> MediaServerConnectionState.Disconnecting
        }

    /**
     * Adds a 150 ms latency argument when the current output is a Bluetooth headset, and 0
     * otherwise. The completion callback runs audioNotificationFinished, which is where recording
     * or mic attach actually begins.
     */
    internal fun playNotification(type: AudioNotifications.Type) {
        var latencyMS = 0
        if (audioOutputManager.currentOutputDevice == OutputAudioDevice.BluetoothHeadset) latencyMS =
            150

        audioNotifications.playNotification(type, latencyMS) {
            audioNotificationFinished(type)
        }
        // Records when the failure tone was played, which opens the POST_BONK_WAIT_MILLISECONDS
        // window in togglePtt.
        if (type  == AudioNotifications.Type.PttFailed) {
            lastBonkTime = Date().time
        }

    }

    private val inPtt: Boolean
        get() = pttState != PttState.Idle

    private fun updateActivityState() {
        // True if any source still needs the service, for example location tracking that is still
        // running after disconnect has cleared the arguments.
        active =
            isServiceOnlyMode || externalConnectArguments != null || locationTracker.tracking ||
                storeForwardNotifications.isActive
    }

    /**
     * Short-circuits: the audio output manager sees the intent only if the key handler did not
     * consume it. The result says whether either one handled it.
     */
    fun onReceiveBroadcast(intent: Intent) =
        keysEventsHandler.onReceiveBroadcast(intent) || audioOutputManager.onReceiveBroadcast(
            intent
        )



    private var lastBonkTime: Long = 0

    init {
        // The three handlers are, in order: play/pause toggles PTT when the arguments allow it; a
        // press that is the only one held, outside intercom, launches switchConnectionMode; a
        // release launches handlePttRelease. Service-only mode ignores all three.
        keysEventsHandler = KeysEventsHandler(
            this,
            { if (!isServiceOnlyMode) connectArguments?.let { if (it.playPausePTTEnabled) togglePtt() } },
            {
                val nnConnectArguments = connectArguments
                if (nnConnectArguments != null && !isServiceOnlyMode && !nnConnectArguments.isIntercom && pttButtonsPressCount == 1) scope.launch {
                    switchConnectionMode(
                        nnConnectArguments
                    )
                }
            },
            { if (!isServiceOnlyMode) connectArguments?.let { scope.launch { handlePttRelease(it) } } }
        )

        // Its handlers forward device-list changes, enable headset play/pause PTT only for wired
        // or Bluetooth headsets, reconfigure WebRTC when the required audio usage changes, and
        // mute the current PTT when the output is a Bluetooth headset.
        audioOutputManager = AudioOutputManager(this,
            looper,
            { callbacksProxy.outputAudioDevicesChanged(it) },
            { keysEventsHandler.playPauseHandlerEnabled = options.enablePttWithHeadset && (it == OutputAudioDevice.Headset || it == OutputAudioDevice.BluetoothHeadset) },
            {
                callbacksProxy.requiredAudioUsageChanged(it)
                tryConfigureWebRtc()
            },
            {
                if (audioOutputManager.currentOutputDevice == OutputAudioDevice.BluetoothHeadset
                ) muteCurrentRoom()
            })

        audioNotifications = AudioNotifications(this, looper)

        locationTracker = LocationTracker(this, looper)

        presence = PresenceClient(handler.looper) { callbacksProxy.presenceStateChanged(it) }
        userNotifications = NotificationsClient(this, handler.looper)
        storeForwardNotifications = StoreForwardNotificationsClient(handler.looper)

        connectArgumentsFetcher = ConnectArgumentsFetcher()

        // On every PTT room state change this recomputes the play/pause enable, then reports the
        // state. Store-and-forward keeps play/pause enabled even when the room is not attached.
        audioRoom = AudioRoom(
            AudioRoom.RoomType.PTT, audioOutputManager, applicationContext, handler, scope
        ) { room, state ->
            externalConnectArguments?.let {
                keysEventsHandler.playPauseHandlerEnabled = (state == RoomState.Attached || it.isStoreForward) && options.enablePttWithHeadset && (audioOutputManager.currentOutputDevice == OutputAudioDevice.Headset || audioOutputManager.currentOutputDevice == OutputAudioDevice.BluetoothHeadset)
            }
            callbacksProxy.roomStateChanged(state)
            when (state) {
                // Output is heard only while someone holds the mutex, here or elsewhere. Example:
                // when the room attaches while the mutex is Available, output stays muted until
                // the state becomes Acquired or ForeignAcquire.
                RoomState.Attached -> when (pttMutexClient.state) {
                    PttMutexState.Disconnected,
                    PttMutexState.Connecting,
                    PttMutexState.Available,
                    PttMutexState.Acquiring -> room.muteOutput(true)
                    PttMutexState.Acquired,
                    PttMutexState.ForeignAcquire -> room.muteOutput(false)
                    else -> {}
                }
                // Losing the room gives up any held mutex, so it is not kept with no room to speak
                // into.
                RoomState.Failed,
                RoomState.Detached -> {
                    pttMutexClient.release()
                }
                else -> {}
            }
        }

        // On attach, TTS output is muted only when no announcement is running. A failed or
        // detached room resets the counter, so stopped events that never arrive cannot leave it
        // stuck above zero.
        ttsAudioRoom = AudioRoom(
            AudioRoom.RoomType.TTS, audioOutputManager, applicationContext, handler, scope
        ) { room, state ->
            callbacksProxy.ttsRoomStateChanged(state)
            if (state == RoomState.Attached) room.muteOutput(announcementsStarted == 0)
            when (state) {
                RoomState.Attached -> room.muteOutput(announcementsStarted == 0)
                RoomState.Failed,
                RoomState.Detached -> announcementsStarted = 0
                else -> {}
            }
        }
    }

    /**
     * Must run before any connect: it creates janusClient and pttMutexClient, which
     * connectionState and the room callbacks read.
     */
    fun onCreate() {
        keysEventsHandler.onCreate()
        audioOutputManager.onCreate()
        audioNotifications.onCreate()

        // On each Janus state change this first acts (attach on Connected, refetch on
        // Disconnected) and then reports the mapped state to the callbacks.
        janusClient = JanusClient(handler.looper, {
            when (connectionState) {
                MediaServerConnectionState.Disconnected -> onDisconnected()
                MediaServerConnectionState.Connected -> onConnected()
                else -> {}
            }
            callbacksProxy.connectionStateChanged(connectionState)
        })

        audioRoom.createAudiobridge(
            janusClient, { event ->
                when (event) {
                    is UnMutedEvent -> {
                        audioRoom.muteOutput(false)
                    }
                    is MutedEvent -> {
                        audioRoom.muteOutput(true, true)
                    }
                    is LeavingEvent -> {
                        // A participant that leaves while unmuted gets its output muted the same
                        // way as an explicit MutedEvent.
                        if (!event.plugindata.data.participant.muted) {
                            audioRoom.muteOutput(true, true)
                        }
                    }
                    else -> {}
                }
            }
        )
        // Announcement start and stop events adjust the overlap counter. Its delegate then decides
        // when the TTS output is unmuted.
        ttsAudioRoom.createAudiobridge(
            janusClient, { event ->
                when (event) {
                    is AnnouncementStartedEvent -> announcementsStarted++
                    is AnnouncementStoppedEvent -> announcementsStarted--
                }
            }
        )

        pttMutexClient = PttMutexClient(handler.looper) { callbacksProxy.pttMutexStateChanged(it) }
    }

    /**
     * Disconnects and stops tracking before cancelling the scope, so that work launched during
     * teardown is cancelled with everything else.
     */
    fun onDestroy() {
        disconnect()
        stopLocationTracking()

        if (scope.isActive) {
            scope.cancel()
        }

        audioNotifications.onDestroy()
        audioOutputManager.onDestroy()
        keysEventsHandler.onDestroy()
    }

    /**
     * Connected here means a Janus session exists, so the rooms can now be attached.
     */
    private fun onConnected() {
        Log.i(TAG, "Connected to Janus")

        tryConfigureWebRtc()
    }

    private fun onDisconnected() {
        Log.i(TAG, "Disconnected from Janus")

        // Automatic reconnect is turned off. Recovery instead goes through a fresh fetch of
        // connect arguments, unless connect is in the middle of tearing clients down.
        janusClient.disableReconnect()

        if (!reconnectLocked) {
            fetchConnectArguments()
        }
    }

    /**
     * Attaches or detaches each room to match the current arguments. An empty roomId or ttsRoomId
     * detaches only that room. Null arguments detach both. Nothing happens until the session is
     * up, no fetch is running and connect is not locked.
     */
    internal fun tryConfigureWebRtc() {
        if (reconnectLocked || fetching || connectionState != MediaServerConnectionState.Connected) {
            return
        }

        connectArguments?.let { connectArguments ->
            if (connectArguments.roomId.isNullOrEmpty()) {
                audioRoom.disconnect()
            } else {
                audioRoom.connect(connectArguments)
            }

            if (connectArguments.ttsRoomId.isNullOrEmpty()) {
                ttsAudioRoom.disconnect()
            } else {
                ttsAudioRoom.connect(connectArguments)
            }
        } ?: run {
            audioRoom.disconnect()
            ttsAudioRoom.disconnect()
        }
    }

    /**
     * Hands the alert to the shared BroadcastAlertSingleton and always returns true.
     */
    fun startBroadcastAlert(messageId: String, messageContent: String): Boolean {
        BroadcastAlertSingleton.getInstance(applicationContext)
            .playAlert(messageId, messageContent)
        return true
    }

    /**
     * Stores the context and passes it to the mutex client and to AudioRecorder, so later unmutes
     * and recordings carry it.
     */
    fun updateUserContext(parentMessageId: String): Boolean {
        this.parentMessageId = parentMessageId
        pttMutexClient.updateClientInformationContext(this.parentMessageId)
        AudioRecorder.setParentMessageId(parentMessageId)
        return true
    }

    fun stopBroadcastAlert(): Boolean {
        BroadcastAlertSingleton.getInstance(applicationContext)
            .stopAlert()
        return true
    }

    /**
     * Chooses the path: a real-time channel with WebRTC up unmutes the room, and anything else
     * tries a store-and-forward recording, which fails with a tone when no store-and-forward
     * server is set. Returns false if PTT is already running or there are no external arguments.
     */
    private suspend fun startPtt(): Boolean {
        if (inPtt) return false
        return externalConnectArguments?.let {
             if (!it.isStoreForward && audioRoom.webRtcUp) unmuteCurrentRoom() else startRecording()
        } ?: return false
    }

    private suspend fun stopPtt() {
        if (!inPtt) return
        if (inStoreForwardPtt) {
            endRecording()
        } else if (inRealTimePtt) {
            muteCurrentRoom()
        }
    }

    /**
     * Example: a failure tone played at time t and a toggle at t+1200 ms gives diff 1200, which is
     * not above 3000, so the failure tone plays again and lastBonkTime moves to now. Repeated
     * presses therefore keep extending the wait.
     */
    fun togglePtt(): Job {
        return scope.launch {
            Log.d(TAG, "togglePtt")
            val diff = Date().time - lastBonkTime
            Log.d(TAG, "!!! +++ togglePtt lastBonkDiff $diff")
                if (diff > POST_BONK_WAIT_MILLISECONDS) {
                    if (inPtt) stopPtt() else startPtt()
                } else {
                    Log.d(TAG, "!!! +++ togglePtt postBonk Wait $diff")
                    playNotification(AudioNotifications.Type.PttFailed)
                }
        }
    }

    /**
     * Only the first button held starts PTT. Example: with the hardware key already held, a soft
     * press raises the count to 2 and returns false without starting anything.
     */
    suspend fun softPttButtonPressed(): Boolean {
        Log.d(TAG, "softPttButtonPressed")
        externalConnectArguments?.let {
            if (!softPttButtonPressed) {
                softPttButtonPressed = true
                return if (pttButtonsPressCount == 1) startPtt()
                else false
            } else {
                return false
            }
        } ?: return false
    }

    /**
     * PTT stops only when no button is held any longer, so releasing the soft button while the
     * hardware key is still down keeps talking.
     */
    suspend fun softPttButtonReleased() {
        Log.d(TAG, "softPttButtonReleased")
        externalConnectArguments?.let {
            if (softPttButtonPressed) {
                softPttButtonPressed = false
                if (pttButtonsPressCount == 0) {
                    if (inStoreForwardPtt) {
                        endRecording()
                    } else if (inRealTimePtt) {
                        muteCurrentRoom()
                    }
                }
            }
        }
    }

    /**
     * Recording or mic attach starts only after a PttStarted or MicOn tone has finished, and only
     * if PTT is still InProgress by then. A release during the tone therefore leaves the mic
     * detached.
     */
    private fun audioNotificationFinished(type: AudioNotifications.Type) {
        when (type) {
            AudioNotifications.Type.PttStarted,
            AudioNotifications.Type.MicOn -> {
                if (pttState == PttState.InProgress) {
                    if (inStoreForwardPtt) {
                        if (!audioRecorder?.startRecording()!!) {
                            playNotification(AudioNotifications.Type.PttFailed)
                            pttState = PttState.Idle
                            // endRecording ignores Idle, so the mutex and the message queue are
                            // let go here.
                            if (externalConnectArguments?.storeForwardRequiresMutex == true) {
                                pttMutexClient.release()
                            }
                            AudioMessageQueue.setPTTInProgress(false)
                        }
                    } else {
                        attachMic()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Output manager first and then the room. detachMic undoes the two steps in reverse order.
     */
    private fun attachMic() {
        audioOutputManager.attachMic()
        audioRoom.attachMic()
    }

    private fun detachMic() {
        audioRoom.detachMic()
        audioOutputManager.detachMic()
    }

    /**
     * Marks the message queue busy, then takes the mutex with acquire(true) when the arguments
     * require it. If the state is still Starting afterwards, the tone plays and the state returns
     * to Idle. Returns true only when InProgress; the recorder itself is started later in
     * audioNotificationFinished.
     */
    internal suspend fun startRecording(): Boolean {
        Log.d(TAG, "softPttButtonPressed - storeForward")
        if (pttState != PttState.Idle) return false
        if (externalConnectArguments?.storeForwardServer == null) {
            playNotification(AudioNotifications.Type.PttFailed)
            return false
        }

        if (externalConnectArguments?.roomId == null) {
            playNotification(AudioNotifications.Type.PttFailed)
            return false
        }

        val nnConnectArguments = externalConnectArguments ?: return false
        val nnPresenceConnectArguments = presenceConnectArguments ?: return false

        AudioMessageQueue.setPTTInProgress(true)

        inStoreForwardPtt = true

        pttState = PttState.Starting
        if (nnConnectArguments.storeForwardRequiresMutex) {
            if (pttMutexClient.acquire(true)) {
                Log.d(TAG, "StoreForward mutex acquired")
                pttState = PttState.InProgress
            }
        } else {
            pttState = PttState.InProgress
        }
        if (pttState == PttState.Starting) {
            playNotification(AudioNotifications.Type.PttFailed)
            pttState = PttState.Idle
            AudioMessageQueue.setPTTInProgress(false)
        }

        audioRecorder = AudioRecorder(
            baseContext,
            nnConnectArguments,
            nnPresenceConnectArguments,
            StoreForwardStateForwarder(this)
        )
        return pttState == PttState.InProgress
    }

    /**
     * Does nothing in Idle or Stopping, so a second release or a failed start is ignored.
     * Otherwise it passes through Stopping while the recorder finishes, then releases the mutex if
     * one was required and clears the queue's busy flag.
     */
    internal fun endRecording() {
        val nnConnectArguments = externalConnectArguments ?: return
        when (pttState) {
            PttState.Idle,
            PttState.Stopping -> {}
            else -> {
                Log.d(TAG, "softPttButtonReleased - storeForward")
                pttState = PttState.Stopping
                audioRecorder?.endRecording()
                pttState = PttState.Idle
                if (nnConnectArguments.storeForwardRequiresMutex) {
                    pttMutexClient.release()
                }

                AudioMessageQueue.setPTTInProgress(false)

            }
        }
    }

    /**
     * Preconditions, in order: PTT enabled in options, state Idle, WebRTC up (failure tone
     * otherwise), internal arguments present. Intercom rooms skip the server unmute and the mutex
     * entirely.
     */
    internal suspend fun unmuteCurrentRoom(): Boolean {
        if (!options.enablePtt) return false

        if (pttState != PttState.Idle) return false

        if (!audioRoom.webRtcUp) {
            playNotification(AudioNotifications.Type.PttFailed)
            return false
        }
        val nnConnectArguments = connectArguments ?: return false

        inRealTimePtt = true
        pttState = PttState.Starting
        if (nnConnectArguments.isIntercom) {
            if (audioRoom.webRtcUp) {
                pttState = PttState.InProgress
            }
        } else {
            // Each await is followed by a check that the state is still Starting, because
            // muteCurrentRoom can move Starting to Stopping while this coroutine is suspended.
            val unmuteSuccess = audioRoom.unMuteOnServer(parentMessageId, nnConnectArguments.languageCode)
            if (unmuteSuccess && pttState == PttState.Starting) {
                if (pttMutexClient.acquire(false)) {
                    if (pttState == PttState.Starting) {
                        if (audioRoom.webRtcUp) {
                            pttState = PttState.InProgress
                        }
                    }
                }
            }
        }
        // Any state other than InProgress here means the start failed or was cancelled. Example:
        // the button is released during acquire, muteCurrentRoom sets Stopping, and this branch
        // detaches, mutes on the server, releases the mutex, plays the tone and returns false.
        when (pttState) {
            PttState.Starting,
            PttState.Stopping -> {
                pttState = PttState.Stopping
                detachMic()
                audioRoom.muteOnServer()
                pttMutexClient.release()
                pttState = PttState.Idle
                playNotification(AudioNotifications.Type.PttFailed)
                return false
            }
            PttState.Idle -> return false
            PttState.InProgress -> {}
        }
        return true
    }

    /**
     * From Starting this only marks Stopping and leaves the cleanup to the unmuteCurrentRoom call
     * still in flight. From InProgress it detaches the mic, mutes on the server and releases the
     * mutex before going back to Idle.
     */
    internal fun muteCurrentRoom() {
        when (pttState) {
            PttState.Idle,
            PttState.Stopping -> {}
            PttState.Starting -> pttState = PttState.Stopping
            PttState.InProgress -> {
                pttState = PttState.Stopping
                detachMic()
                audioRoom.muteOnServer()
                pttMutexClient.release()
                pttState = PttState.Idle
            }
        }
    }

    /**
     * Applies only to intercom rooms with WebRTC up. It detaches the mic without any server mute
     * or mutex, and returns true only when the state actually changed.
     */
    fun intercomMute(): Boolean {
        if (connectArguments?.isIntercom == true) {
            if (!audioRoom.webRtcUp) return false
            when (pttState) {
                PttState.Idle,
                PttState.Stopping -> {}
                PttState.Starting,
                PttState.InProgress -> {
                    pttState = PttState.Stopping
                    detachMic()
                    pttState = PttState.Idle
                    return true
                }
            }
        }
        return false
    }

    /**
     * The counterpart of intercomMute. It moves through Starting to InProgress without attaching
     * the mic here; the state observer sees both assignments.
     */
    fun intercomUnmute(): Boolean {
        if (connectArguments?.isIntercom == true) {
            if (!audioRoom.webRtcUp) return false
            when (pttState) {
                PttState.InProgress,
                PttState.Starting -> {}
                PttState.Stopping,
                PttState.Idle -> {
                    pttState = PttState.Starting
                    pttState = PttState.InProgress
                    return true
                }
            }
        }
        return false
    }

    fun setServiceBootEnabled(isEnabled: Boolean): Boolean {
        Log.d(TAG, "!!! +++ setServiceBootEnabled $isEnabled")
        PersistentSettings(this).serviceBootEnabled = isEnabled
        return true
    }

    /**
     * Changes the flag on the live internal arguments that the play/pause handler reads. Returns
     * false when there are none yet.
     */
    fun setPlayPausePTTEnabled(isEnabled: Boolean): Boolean {
        Log.d(TAG, "!!! +++ setPlayPausePTTEnabled $isEnabled")
        return connectArguments?.let { arguments -> arguments.playPausePTTEnabled = isEnabled; true } ?: false
    }

    /**
     * Needs both external and presence arguments. A missing one, or a fetch already running, makes
     * this a no-op.
     */
    private fun fetchConnectArguments() {
        if (fetching) return
        val nnConnectArguments = externalConnectArguments ?: return
        val nnPresenceConnectArguments = presenceConnectArguments ?: return

        scope.launch {
            fetchConnectArguments(
                this,
                nnConnectArguments,
                nnPresenceConnectArguments,
            )
        }
    }

    /**
     * Saves the last endpoints and identities one field at a time, each through a fresh
     * PersistentSettings instance.
     */
    private fun persistSettings(
        connectArguments: ConnectArguments,
        presenceConnectArguments: PresenceConnectArguments
    ) {
        PersistentSettings(this).lastMqttEndpoint = presenceConnectArguments.mqttEndpoint
        PersistentSettings(this).lastClientId = presenceConnectArguments.clientId
        PersistentSettings(this).lastTenantId = presenceConnectArguments.tenantId
        PersistentSettings(this).lastAuthorizerName = presenceConnectArguments.authorizerName
        PersistentSettings(this).lastUserId = connectArguments.userId
        PersistentSettings(this).lastDeviceId = connectArguments.deviceId
        PersistentSettings(this).lastLanguageCode = connectArguments.languageCode
        PersistentSettings(this).serviceBootEnabled = connectArguments.serviceBootEnabled
        PersistentSettings(this).lastTokenServer = connectArguments.tokenServer
    }

    /**
     * Stores the new arguments and token, then compares them with the previous ones to decide
     * which clients must drop their connection. Service-only mode forces every disconnect. After
     * the teardown it launches a fetch.
     */
    fun connect(connectArguments: ConnectArguments, presenceConnectArguments: PresenceConnectArguments) {
        Log.d(TAG, "!!! +++ connect")
        // Tokens are blanked in the logged copies.
        Log.d(TAG, "!!! +++ connectArguments ${connectArguments.copy(jwtAccessToken = "", refreshToken = "")}")
        Log.d(TAG, "!!! +++ presenceConnectArguments ${presenceConnectArguments.copy(tokenValue = "")}")

        val oldConnectArguments = externalConnectArguments

        externalConnectArguments = connectArguments
        this.presenceConnectArguments = presenceConnectArguments

        Authenticator.setNewJwtToken(RefreshTokenResponseData(connectArguments.jwtAccessToken, connectArguments.refreshToken))

        isServiceOnlyMode = connectArguments.channelId == Service.SERVICE_ONLY_FLAG
        val wasServiceOnlyMode = oldConnectArguments?.channelId == Service.SERVICE_ONLY_FLAG
        updateActivityState()

        persistSettings(connectArguments, presenceConnectArguments)

        callbacksProxy.storeForwardStateChanged(StoreForwardState.Unavailable)

        val wasStoreForward =
            oldConnectArguments?.isStoreForward == true && !wasServiceOnlyMode


        // The mutex connection can be kept only if the channel and room are set, the mode uses the
        // mutex, and the server, device, user, name, channel, room and language are all unchanged.
        // Example: changing only languageCode disconnects it, while identical arguments only
        // release the mutex.
        val pttMutexDisconnectRequired = if (isServiceOnlyMode) true else !(
            !connectArguments.channelId.isNullOrEmpty() &&
                !connectArguments.roomId.isNullOrEmpty() &&
                (!connectArguments.isStoreForward || connectArguments.storeForwardRequiresMutex) &&
                (oldConnectArguments == null || (
                    oldConnectArguments.apiServerUrl == connectArguments.apiServerUrl &&
                        oldConnectArguments.deviceId == connectArguments.deviceId &&
                        oldConnectArguments.userId == connectArguments.userId &&
                        oldConnectArguments.userName == connectArguments.userName &&
                        oldConnectArguments.channelId == connectArguments.channelId &&
                        oldConnectArguments.roomId == connectArguments.roomId &&
                        oldConnectArguments.languageCode == connectArguments.languageCode
                    ))
            )

        // Store-and-forward never uses Janus, so switching into it, or changing apiServerUrl,
        // drops the media-server connection.
        val mediaServerDisconnectRequired = if (isServiceOnlyMode) true else !(
            !connectArguments.channelId.isNullOrEmpty() &&
                !connectArguments.isStoreForward &&
                (oldConnectArguments == null || oldConnectArguments.apiServerUrl == connectArguments.apiServerUrl)
            )

        val audioRoomDisconnectRequired = if (isServiceOnlyMode) true else !(
            !connectArguments.roomId.isNullOrEmpty() &&
                (oldConnectArguments == null || (
                    oldConnectArguments.roomId == connectArguments.roomId &&
                        oldConnectArguments.userId == connectArguments.userId
                    ))
            )

        // TTS is kept only with a TTS room set, TTS notifications not None, and the same TTS room
        // and user as before.
        val ttsRoomDisconnectRequired = if (isServiceOnlyMode) true else !(
            !connectArguments.ttsRoomId.isNullOrEmpty() &&
                connectArguments.ttsNotifications != TTSNotifications.None &&
                (oldConnectArguments == null || (
                    oldConnectArguments.ttsRoomId == connectArguments.ttsRoomId &&
                        oldConnectArguments.userId == connectArguments.userId
                    ))
            )

        val notificationsConnectArguments = NotificationsClient.MakeConnectArguments(connectArguments, presenceConnectArguments)
        val notificationsDisconnectRequired = userNotifications.reconnectWillBeRequired(notificationsConnectArguments)

        val presenceDisconnectRequired = isServiceOnlyMode || presence.reconnectWillBeRequired(presenceConnectArguments)

        val storeForwardNotificationsDisconnectRequired =  isServiceOnlyMode ||
            connectArguments.channelId.isNullOrEmpty() ||
            storeForwardNotifications.reconnectWillBeRequired(
                StoreForwardNotificationsClient.MakeConnectArguments(connectArguments, presenceConnectArguments)
            )

        // A first connect counts as a room change, so parentMessageId starts empty.
        val roomChanged = oldConnectArguments == null || oldConnectArguments.roomId != connectArguments.roomId

        inService.expectingDisconnects(mediaServerDisconnectRequired, audioRoomDisconnectRequired, ttsRoomDisconnectRequired, pttMutexDisconnectRequired)

        // Locked while tearing down, so onDisconnected does not fetch and tryConfigureWebRtc does
        // not reattach halfway through.
        reconnectLocked = true
        if (pttMutexDisconnectRequired) {
            pttMutexClient.disconnect()
        } else {
            pttMutexClient.release()
        }
        if (roomChanged) {
            parentMessageId = ""
        }
        // A Janus disconnect detaches both rooms anyway. Only when the session is kept are the two
        // rooms detached one by one as needed.
        if (mediaServerDisconnectRequired) {
            janusClient.disconnect()
        } else {
            if (audioRoomDisconnectRequired) audioRoom.disconnect()
            if (ttsRoomDisconnectRequired) ttsAudioRoom.disconnect()
        }

        if (notificationsDisconnectRequired) {
            userNotifications.disconnect()
        }

        if (presenceDisconnectRequired) {
            presence.disconnect()
        }

        // Leaving store-and-forward also drops its notifications client, even when its own
        // parameters did not change.
        if (storeForwardNotificationsDisconnectRequired || wasStoreForward) {
            storeForwardNotifications.disconnect()
        }

        // Entering store-and-forward enables headset play/pause right away, since no room attach
        // will come to do it.
        if (!wasStoreForward && connectArguments.isStoreForward) {
            keysEventsHandler.playPauseHandlerEnabled = options.enablePttWithHeadset && (audioOutputManager.currentOutputDevice == OutputAudioDevice.Headset || audioOutputManager.currentOutputDevice == OutputAudioDevice.BluetoothHeadset)
        }

        reconnectLocked = false

        Log.d(TAG, "!!! +++ connect - done")
        // Runs after the unlock, so its guard sees the new arguments. It still returns early if a
        // fetch is already running.
        fetchConnectArguments()

        Log.d(TAG, "!!! +++ ==========  Connect ===================")
        Log.d(TAG, "!!! +++ pttMutexDisconnectRequired - $pttMutexDisconnectRequired")
        Log.d(TAG, "!!! +++ mediaServerDisconnectRequired - $mediaServerDisconnectRequired")
        Log.d(TAG, "!!! +++ presenceDisconnectRequired - $presenceDisconnectRequired")
        Log.d(TAG, "!!! +++ storeForwardNotificationsDisconnectRequired - $storeForwardNotificationsDisconnectRequired")
        Log.d(TAG, "!!! +++ notificationsDisconnectRequired - $notificationsDisconnectRequired")
        Log.d(TAG, "!!! +++ =======================================")



    }

    /**
     * Opens the connections for fetched arguments. User notifications connect in every mode, and
     * the other clients only outside service-only mode. Store-and-forward gets its notifications
     * client, while real-time gets Janus when a media URL exists. The mutex uses the same
     * conditions as the keep test in the other overload.
     */
    fun connect(connectArguments: InternalConnectArguments, presenceConnectArguments: PresenceConnectArguments) {
        val oldConnectArguments: InternalConnectArguments? = this.connectArguments

        Log.d(TAG, "!!! +++ connect 2 - isServiceOnlyConnection: $isServiceOnlyMode")
        Log.d(TAG, "!!! +++ canDrawOverlays - ${Settings.canDrawOverlays(applicationContext)}")

        inService.connectArgumentsChanging(oldConnectArguments, connectArguments)

        Log.d(TAG, "Media: \"${connectArguments.mediaServerUrl}\", Mutex: \"${connectArguments.pttMutexUrl}\", User id: \"${connectArguments.userId}\", User name: \"${connectArguments.userName}\", Device id: \"${connectArguments.deviceId}\", Channel Id: \"${connectArguments.channelId}\", Room: \"${connectArguments.roomId}\", TTS Room: \"${connectArguments.ttsRoomId}\"")

        val notificationsConnectArguments = NotificationsClient.MakeConnectArguments(connectArguments, presenceConnectArguments)
        userNotifications.connect(notificationsConnectArguments)

        if (!isServiceOnlyMode) {
            Log.d(TAG, "!!! +++ ==========  CONNECT 2 ===================")
            presence.connect(presenceConnectArguments)

            if (connectArguments.isStoreForward) {
                if (!connectArguments.channelId.isNullOrEmpty()) {
                    storeForwardNotifications.connect(
                        StoreForwardNotificationsClient.MakeConnectArguments(
                            connectArguments,
                            presenceConnectArguments
                        )
                    )
                }
            } else {
                if (!connectArguments.channelId.isNullOrEmpty() && !connectArguments.mediaServerUrl.isNullOrEmpty()) {
                    janusClient.connect(connectArguments.mediaServerUrl)
                    Log.d(TAG, "!!! +++ ==========  janusClient.connect ===================")
                }
            }

            if (!connectArguments.channelId.isNullOrEmpty() &&
                !connectArguments.roomId.isNullOrEmpty() &&
                !connectArguments.pttMutexUrl.isNullOrEmpty() &&
                (connectArguments.storeForwardRequiresMutex || !connectArguments.isStoreForward)
            ) {
                pttMutexClient.connect(
                    connectArguments.pttMutexUrl,
                    connectArguments.deviceId,
                    connectArguments.userId,
                    connectArguments.userName,
                    connectArguments.channelId,
                    connectArguments.roomId,
                    connectArguments.languageCode,
                    parentMessageId
                )
            }
        }

        this.connectArguments = connectArguments

        // Store-and-forward reports Idle at once. Real-time attaches rooms now if the session is
        // already up, and otherwise waits for the Janus callback.
        if (connectArguments.isStoreForward) {
            callbacksProxy.storeForwardStateChanged(StoreForwardState.Idle)
        } else {
            if (!isServiceOnlyMode) {
                tryConfigureWebRtc()
            } else {
                this.connectArguments = connectArguments
            }
        }

        updateActivityState()
        Log.d(TAG, "!!! +++ connect 2 - done $active")
    }

    /**
     * Arguments are cleared first, so a Janus disconnect callback finds none and detaches the
     * rooms instead of reattaching them, and fetches none again.
     */
    fun disconnect() {
        connectArguments = null
        externalConnectArguments = null

        // Tells the tracker that the coming disconnects are intended before they happen.
        inService.disconnecting()

        userNotifications.disconnect()
        storeForwardNotifications.disconnect()
        presence.disconnect()
        pttMutexClient.disconnect()

        janusClient.disconnect()
        parentMessageId = ""

        updateActivityState()
    }

    @Throws(IllegalArgumentException::class, RuntimeException::class)
    fun startLocationTracking(
        awsAccessKey: String,
        awsSecretKey: String,
        awsClientId: String,
        awsRefreshToken: String,
        awsDeviceKey: String,
        deviceId: String,
        targetUrl: String,
        request: LocationRequest
    ) {
        locationTracker.startTracking(
            awsAccessKey,
            awsSecretKey,
            awsClientId,
            awsRefreshToken,
            awsDeviceKey,
            deviceId,
            targetUrl,
            request
        )
        // Sets the flag directly instead of recomputing it, since tracking alone keeps the service
        // active.
        active = true
    }

    fun stopLocationTracking() {
        locationTracker.stopTracking()
        updateActivityState()
    }

    /**
     * Forwarded as is. The output manager picks the current device from this order.
     */
    fun setOutputAudioDevicesPriority(outputDevicesPriority: Array<OutputAudioDevice>) {
        audioOutputManager.setOutputDevicesPriority(outputDevicesPriority)
    }
}
