/*
 * Tracks one plugin handle on a shared Janus client connection and derives a three-step state from
 * whether a handle id and a participant id are set. Setting either property compares the old and
 * new derived state and reports it first to the overridable hook, then to the constructor
 * callback. attach and detach obtain and release the handle through the client. sendTrickle and
 * hangUpAndLeave build requests from the session id, the handle id and a fresh transaction, and
 * every send schedules a keepalive. Incoming handle events pass through onEvent, which clears the
 * participant on hang-up before forwarding the event.
 */
package ai.alo.sdk.janus

import ai.alo.sdk.Log
import kotlinx.serialization.encodeToString
import kotlin.coroutines.suspendCoroutine
import org.webrtc.IceCandidate

internal open class JanusPlugin(
    protected val logCategory: String,
    internal val pluginName: String,
    val janusConnection: JanusClient,
    private val stateChanged: (State, State) -> Unit,
    private val onEvent: (JanusHandleEvent) -> Unit
) {

    enum class State { Detached, Attached, Joined }

    internal var handleId: Long? = null
        set(value) {
            if (field != value) {
                val oldState = state
                if (value == null) {
                    // Clearing the backing field bypasses the participantId setter, so losing the
                    // handle while joined gives one Joined to Detached notification instead of
                    // two.
                    internalParticipantId = null
                }
                field = value

                // Only a real state change is reported; for example, replacing handle 5 with 7
                // while joined stays Joined and notifies nothing.
                if (oldState != state) {
                    onStateChanged(oldState)
                    stateChanged(state, oldState)
                }
            }
        }

    private var internalParticipantId: String? = null
    internal var participantId: String?
        get() = internalParticipantId
        set(value) {
            if (internalParticipantId != value) {
                val oldState = state
                internalParticipantId = value

                // Unlike the handleId setter, this notifies on any value change even when the
                // state is unchanged, such as switching participant "a" to "b" or setting one
                // while detached.
                onStateChanged(oldState)
                stateChanged(state, oldState)
            }
        }

    val state: State
        get() = if (handleId == null) State.Detached else if (participantId == null) State.Attached else State.Joined

    internal val sessionId: Long
        get() = janusConnection.sessionId

    internal fun nextTransaction(): String = janusConnection.nextTransaction()

    /**
     * Inline and reified so encodeToString can resolve the serializer for the concrete request
     * type T.
     */
    internal inline fun <reified T : JanusRequest> sendMessage(request: T, handler: TransactionHandler?) {
        janusConnection.sendMessage(
            janusConnection.json.encodeToString(request),
            request.transaction,
            handler
        )
        // Every outgoing message schedules a keepalive on the connection.
        janusConnection.scheduleKeepalive()
    }

    internal open fun onStateChanged(oldState: State) = Unit

    internal open fun onEvent(event: JanusHandleEvent) {
        when (event) {
            is WebRtcUpEvent -> Unit
            is HangUpEvent -> {
                Log.d(TAG, logCategory, "HangUp event received.")
                participantId = null
            }
            is SlowlinkEvent -> Log.d(
                TAG,
                logCategory,
                "Slowlink: \"${event.media}\" channel ${if (event.uplink) "to" else "from"} client lost ${event.lost} packets"
            )
            else -> Unit
        }
        onEvent.invoke(event)
    }

    // SDK side

    suspend fun attach(): Boolean {
        // Returns false when already attached, or when the client yields null, which leaves
        // handleId unset.
        if (handleId != null) return false

        handleId = janusConnection.attach(pluginName, this) ?: return false
        return true
    }

    suspend fun detach() {
        if (handleId == null) return

        // handleId is cleared only after the client call returns; if detach throws, the handle
        // stays set.
        janusConnection.detach(this)
        handleId = null
    }

    fun sendTrickle(candidate: IceCandidate?) {
        if (handleId == null) return

        try {
            // A null candidate is sent as the completed-trickle request instead of a candidate.
            if (candidate == null) {
                sendMessage(
                    CompletedTrickleRequest(
                        session_id = sessionId,
                        handle_id = handleId!!,
                        transaction = nextTransaction(),
                        candidate = OutCompletedIceCandidate(),
                    ),
                    null
                )
            } else {
                sendMessage(
                    TrickleRequest(
                        session_id = sessionId,
                        handle_id = handleId!!,
                        transaction = nextTransaction(),
                        candidate = OutIceCandidate(
                            sdpMid = candidate.sdpMid,
                            sdpMLineIndex = candidate.sdpMLineIndex,
                            candidate = candidate.sdp,
                        ),
                    ),
                    null
                )
            }
        } catch (thr: Throwable) {
            // Send failures are logged and swallowed; the caller gets no signal.
            Log.e(TAG, logCategory, "Fail send trickle ice candidate", thr)
        }
    }

    suspend fun hangUpAndLeave() {
        if (handleId == null) return
        // In the Attached state there is nothing to hang up, so the call does nothing.
        if (state != State.Joined) return

        try {
            // Suspends until HangUpHandler resumes the continuation; an error resumed through it
            // lands in the catch and keeps the participant set.
            suspendCoroutine<HangUpReply> { continuation ->
                sendMessage(
                    HangUpRequest(
                        session_id = sessionId,
                        handle_id = handleId!!,
                        transaction = nextTransaction(),
                    ),
                    HangUpHandler(continuation)
                )
            }
        } catch (thr: Throwable) {
            Log.e(TAG, logCategory, "Fail to hangUp", thr)
            return
        }
        try {
            // Clearing the participant moves Joined to Attached; the catch covers exceptions
            // thrown by the state callbacks.
            participantId = null
        } catch (thr: Throwable) {
            Log.e(TAG, logCategory, "Fail to hangUp", thr)
        }
    }

    private companion object {
        val TAG = Log.Source.JanusPlugin
    }
}
