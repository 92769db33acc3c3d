package ai.alo.sdk.janus

import ai.alo.sdk.Log
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps one plugin handle on a JanusClient connection. Most requests become suspending calls that
 * resume when their handler receives the reply. joinedRoom holds the room of the last successful
 * join or changeroom, and it is cleared by leave, by a hang-up event, or by any state other than
 * Joined.
 */
internal class Audiobridge(
    pluginName: String,
    logCategory: String,
    janusConnection: JanusClient,
    stateChanged: (state: State, old: State) -> Unit = { _, _ -> },
    onEvent: (event: JanusHandleEvent) -> Unit = {},
) : JanusPlugin(
    pluginName = pluginName,
    logCategory = logCategory,
    janusConnection = janusConnection,
    stateChanged = stateChanged,
    onEvent = onEvent
) {

    companion object {
        val TAG = Log.Source.AudioBridgePlugin

        /**
         * Names of the two plugins this class can drive; the constructor's pluginName decides
         * which one a given instance talks to.
         */
        const val AudiobridgePlugin = "janus.plugin.audiobridge"
        const val PTTAudiobridgePlugin = "janus.plugin.ptt-audiobridge"
    }

    // Only a successful join or changeroom sets this; it stays null until then and after any of
    // the clearing paths.
    var joinedRoom: String? = null
        private set

    override fun onStateChanged(oldState: State) {
        super.onStateChanged(oldState)
        // Runs after the base class has applied the new state, so every move out of Joined drops
        // the room, whatever state it moves to.
        if (state != State.Joined) {
            joinedRoom = null
        }
    }

    override fun onEvent(event: JanusHandleEvent) {
        // Cleared before delegating, so any handling the base class does for this hang-up already
        // sees no joined room.
        if (event is HangUpEvent) {
            joinedRoom = null
        }
        super.onEvent(event)
    }

    suspend fun join(
        room: String,
        display: String,
        opaque: String?,
        token: String? = null,
        pin: String? = null
    ): Boolean {
        // Without a handle, nothing is sent and the join reports failure at once.
        val id = handleId ?: return false
        return try {
            // The coroutine stays suspended until AudiobridgeJoinHandler resumes the continuation
            // with the reply or with an exception.
            val reply = suspendCoroutine { continuation ->
                val callbackHandler = AudiobridgeJoinHandler(continuation)
                janusConnection.sendMessage(
                    AudiobridgeJoinRequest(
                        plugin = pluginName,
                        session_id = sessionId,
                        handle_id = id,
                        transaction = nextTransaction(),
                        body = AudiobridgeJoinRequestBody(
                            room = room,
                            display = display,
                            opaque = opaque,
                            token = token,
                            pin = pin,
                            false
                        )
                    ),
                    handler = callbackHandler
                )
                // Called right after the send, inside the suspend block, the same way as in every
                // other request here.
                janusConnection.scheduleKeepalive()
            }
            if (reply.success) {
                joinedRoom = room
                // Stores the participant id that the reply assigns, alongside the room it belongs
                // to.
                participantId = reply.plugindata.data.id
                true
            } else {
                // Prefers the top-level error reason and falls back to the plugin's own error
                // text. For example, an empty reason with plugin error "No such room" logs "No
                // such room".
                val errorMsg = if (reply.error.reason.isNotEmpty()) reply.error.reason else reply.plugindata.data.error
                Log.e(
                    TAG, logCategory,
                    "Join failed. room \"$room\", display: \"$display\", error: \"$errorMsg\""
                )
                false
            }
        } catch (t: Throwable) {
            Log.e(TAG, logCategory, "Join failed. room \"$room\", display: \"$display\"", t)
            false
        }
    }

    suspend fun configure(sdp: String): Jsep? {
        val id = handleId ?: return null
        // Sends nothing unless the handle is in the Joined state, so join must have succeeded
        // first.
        if (state != State.Joined) return null
        return try {
            val reply = suspendCoroutine { continuation ->
                val callbackHandler = AudiobridgeConfigureHandler(continuation)
                janusConnection.sendMessage(
                    AudiobridgeConfigureJsepRequest(
                        session_id = sessionId,
                        handle_id = id,
                        transaction = nextTransaction(),
                        body = AudiobridgeConfigureRequestBody(true),
                        jsep = Jsep(type = "offer", sdp = sdp)
                    ),
                    handler = callbackHandler
                )
                janusConnection.scheduleKeepalive()
            }
            if (reply.success) {
                reply.jsep
            } else {
                val errorMsg = if (reply.error.reason.isNotEmpty()) reply.error.reason else reply.plugindata.data.error
                Log.e(
                    TAG, logCategory,
                    "Configure WebRTC session failed. error: \"$errorMsg\""
                )
                null
            }
        } catch (t: Throwable) {
            Log.e(TAG, logCategory, "Configure WebRTC session failed", t)
            null
        }
    }

    // Like join, this waits for the reply and turns both error replies and thrown failures into
    // false.
    suspend fun unMute(opaque: String?): Boolean {
        val id = handleId ?: return false
        return try {
            val reply = suspendCoroutine { continuation ->
                val callbackHandler = AudiobridgeSelfUnMuteHandler(continuation)
                janusConnection.sendMessage(
                    AudiobridgeSelfUnMuteRequest(
                        session_id = sessionId,
                        handle_id = id,
                        transaction = nextTransaction(),
                        body = AudiobridgeSelfUnMuteRequestBody(opaque)
                    ),
                    handler = callbackHandler,
                )
                janusConnection.scheduleKeepalive()
            }
            if (reply.success) {
                true
            } else {
                val errorMsg = if (reply.error.reason.isNotEmpty()) reply.error.reason else reply.plugindata.data.error
                Log.e(
                    TAG, logCategory,
                    "UnMute failed. error: \"$errorMsg\""
                )
                false
            }
        } catch (t: Throwable) {
            Log.e(TAG, logCategory, "Failed to unmute audioroom", t)
            false
        }
    }

    // Fire-and-forget: no handler is registered, so no reply is awaited and failures are not
    // reported. It uses the fixed transaction "mute" rather than nextTransaction().
    fun mute() {
        val id = handleId ?: return
        janusConnection.sendMessage(
            AudiobridgeSelfMuteRequest(
                session_id = sessionId,
                handle_id = id,
                transaction = "mute",
                body = AudiobridgeSelfMuteRequestBody()
            ),
            handler = null
        )
        janusConnection.scheduleKeepalive()
    }

    // Same request and reply flow as join but without a pin. On success it replaces joinedRoom and
    // participantId with the new room's values.
    suspend fun changeroom(room: String, display: String, opaque: String?, token: String?): Boolean {
        val id = handleId ?: return false
        return try {
            val res = suspendCoroutine { continuation ->
                val callbackHandler = AudiobridgeChangeroomHandler(continuation)
                janusConnection.sendMessage(
                    AudiobridgeChangeroomRequest(
                        plugin = pluginName,
                        session_id = sessionId,
                        handle_id = id,
                        transaction = nextTransaction(),
                        body = AudiobridgeChangeroomRequestBody(
                            room = room,
                            display = display,
                            opaque = opaque,
                            token = token,
                            false
                        )
                    ),
                    handler = callbackHandler
                )
                janusConnection.scheduleKeepalive()
            }
            if (res.success) {
                joinedRoom = room
                participantId = res.plugindata.data.id
                true
            } else {
                val errorMsg = if (res.error.reason.isNotEmpty()) res.error.reason else res.plugindata.data.error
                Log.e(
                    TAG, logCategory,
                    "Fail changeroom to \"$room\" with display \"$display\". error: \"$errorMsg\""
                )
                false
            }
        } catch (t: Throwable) {
            Log.e(TAG, logCategory, "Fail changeroom to \"$room\" with display \"$display\"", t)
            false
        }
    }

    // Returns without clearing anything when there is no handle.
    suspend fun leave() {
        val id = handleId ?: return
        try {
            // Waits for the reply only to know the request finished, because its content is never
            // read.
            suspendCoroutine<AudiobridgeLeaveReply> { continuation ->
                val callbackHandler = AudiobridgeLeaveHandler(continuation)
                janusConnection.sendMessage(
                    AudiobridgeLeaveRequest(
                        plugin = pluginName,
                        session_id = sessionId,
                        handle_id = id,
                        transaction = nextTransaction(),
                        body = AudiobridgeLeaveRequestBody()
                    ),
                    handler = callbackHandler
                )
                janusConnection.scheduleKeepalive()
            }
        } catch (t: Throwable) {
            Log.e(TAG, logCategory, "Fail leave audioroom", t)
        }
        // These are cleared whether the leave reply arrived, reported an error, or threw, so local
        // state always ends as not joined.
        joinedRoom = null
        participantId = null
    }
}
