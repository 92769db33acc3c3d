/*
 * Janus client on a persistent WebSocket. On every connect it creates a session and starts a
 * keepalive timer. Incoming messages are split by transaction id: replies go to the handler
 * registered for that id, and events without one are routed by handle id to attached plugins. The
 * transactions, attachments and sessionId state is cleared on disconnect, which also cancels
 * pending handlers. attach and detach suspend until their reply arrives.
 */
package ai.alo.sdk.janus

import ai.alo.sdk.Log
import ai.alo.sdk.helpers.PersistentWebSocket
import android.os.Looper
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Seconds without an outgoing request before a keepalive is sent; it is also passed to the base
 * socket.
 */
private const val KeepaliveTimeout = 30

internal class JanusClient(
    looper: Looper,
    private val stateChanged: (State) -> Unit = {},
    private val onEvent: (JanusEvent) -> Unit = {},
) : PersistentWebSocket(
    "JanusClient",
    looper,
    KeepaliveTimeout,
    "janus-protocol",
    null,
) {
    // Public view of the connection; the base Connected state is split by whether a session id has
    // been set.
    enum class State {
        Disconnected,
        Connecting,
        Connected,
        SessionCreated,
        Disconnecting;
    }

    private companion object {
        private val TAG = Log.Source.JanusClient
    }

    // Coroutines run on the looper's handler, and immediately when already on that thread;
    // SupervisorJob stops one failed child from cancelling the scope.
    private val scope = CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher().immediate)

    // Never reset, so transaction ids stay distinct across reconnects.
    private var lastTransactionId = 0

    // Header classes are decoded from the full message, so unknown keys must be skipped
    @PublishedApi
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Pending replies keyed by transaction id, removed when a handler finishes or fails, and all
    // at once on disconnect.
    private var transactions = hashMapOf<String, TransactionHandler>()
    // Attached plugins keyed by handle id; events are routed here by their sender field.
    private var attachments = mutableMapOf<Long, JanusPlugin>()

    // Zero means no session; it is set by the create-session reply and reset on disconnect.
    var sessionId = 0L
        private set

    val state: State
        get() = when (connectionState) {
            ConnectionState.Disconnected -> State.Disconnected
            ConnectionState.Connecting -> State.Connecting
            ConnectionState.Connected -> if (sessionId == 0L) State.Connected else State.SessionCreated
            ConnectionState.Disconnecting -> State.Disconnecting
        }

    // Base-36 counter: the first call gives "1", the 35th "z" and the 36th "10".
    internal fun nextTransaction() = (++lastTransactionId).toString(36)

    // Reads the audiobridge subtype from the header, then decodes the full typed event; unknown
    // subtypes give null.
    private fun onAudiobridgeEvent(text: String): JanusHandleEvent? {
        val header = json.decodeFromString<AudiobridgePluginEventHeader>(text)

        return when (header.plugindata.data.audiobridge) {
            "announcement-started" -> json.decodeFromString<AnnouncementStartedEvent>(text)
            "announcement-stopped" -> json.decodeFromString<AnnouncementStoppedEvent>(text)
            "unmuted" -> json.decodeFromString<UnMutedEvent>(text)
            "leaving" -> json.decodeFromString<LeavingEvent>(text)
            "muted" -> json.decodeFromString<MutedEvent>(text)
            else -> null
        }
    }

    // Drops events from senders that are not attached; only audiobridge plugins get decoded
    // events, which go straight to the plugin.
    private fun onEvent(text: String) {
        val header = json.decodeFromString<JanusHandleEventHeader>(text)

        val plugin = attachments[header.sender] ?: return

        val event: JanusHandleEvent? = when (plugin.pluginName) {
            Audiobridge.AudiobridgePlugin, Audiobridge.PTTAudiobridgePlugin -> onAudiobridgeEvent(text)
            else -> null
        }

        event?.let(plugin::onEvent)
    }

    override fun onMessage(text: String) {
        Log.v(TAG, "<- Janus: \"${text}\"")

        val header = json.decodeFromString<JanusMessageHeader>(text)

        // An empty transaction marks an unsolicited event rather than a reply.
        if(header.transaction.isEmpty()) {
            val event = try {
                // "event" messages are handled in place and yield null, so they are not dispatched
                // a second time; unknown types are logged and dropped.
                when (header.janus) {
                    "timeout" -> json.decodeFromString<TimeoutEvent>(text)
                    "hangup" -> json.decodeFromString<HangUpEvent>(text)
                    "slowlink" -> json.decodeFromString<SlowlinkEvent>(text)
                    "trickle" -> json.decodeFromString<TrickleEvent>(text)
                    "webrtcup" -> json.decodeFromString<WebRtcUpEvent>(text)
                    "event" -> { onEvent(text); null }
                    "media" -> json.decodeFromString<MediaEvent>(text)
                    else -> Log.w(TAG, "Unknown event \"${header.janus}\"")
                        .let { null }
                }
            }
            catch (e: Throwable) {
                Log.e(TAG, "Fail parse message: \"${text}\"", e)

                null
            }

            // Passes typed events to the routing overload below.
            event?.let(::onEvent)
        }
        else {
            // Replies whose transaction has no registered handler are ignored.
            val handler = transactions[header.transaction]
            if (handler != null) {
                try {
                    // A true result ends the transaction; false keeps the handler registered for
                    // more messages with the same id.
                    if (handler.handleReply(header, json, text)) {
                        transactions.remove(header.transaction)
                    }
                }
                catch (e: Throwable) {
                    Log.e(TAG, "[$TAG] Fail handle reply: $text")

                    // A failing handler is cancelled before removal, so whatever waits on it is
                    // notified.
                    handler.cancel()

                    transactions.remove(header.transaction)
                }
            }
        }
    }

    // Re-exposed as public.
    public override fun connect(url: String) {
        super.connect(url)
    }

    public override fun disconnect() {
        super.disconnect()
    }

    // Reports the derived State, not the base connection state.
    override fun connectionStateChanged(state: ConnectionState, oldState: ConnectionState) {
        stateChanged(this.state)
    }

    // The first request on each connection creates the session, and the keepalive timer starts
    // with it.
    override fun onConnected() {
        val request = CreateSessionRequest(
            transaction = nextTransaction(),
        )

        val handler = object : TransactionHandler() {
            override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
                val reply = json.decodeFromString<CreateSessionReply>(message)

                // The success flag comes from the janus field of the reply.
                if (reply.janus == "success") {
                    reply.success = true
                }

                onCreateSessionReply(reply)

                return true
            }

            // Nothing waits on session creation, so cancelling does nothing.
            override fun cancel() { }
        }

        sendMessage(
            json.encodeToString(request),
            request.transaction,
            handler,
        )

        scheduleKeepalive()
    }

    private fun onCreateSessionReply(reply: CreateSessionReply) {
        if (reply.success){
            // The asserts check that setting sessionId moves the derived state from Connected to
            // SessionCreated.
            assert(state == State.Connected)
            sessionId = reply.data.id
            assert(state == State.SessionCreated)
            // Sent explicitly because setting sessionId does not change the base state, so
            // connectionStateChanged does not fire.
            stateChanged(State.SessionCreated)
        }
        else {
            // A failed session creation drops the connection.
            disconnect()
        }
    }

    // Timeouts go to the owner's callback, handle events go to the plugin named by sender, and
    // anything else is dropped.
    private fun onEvent(event: JanusEvent) {
        if (event is TimeoutEvent) {
            onEvent.invoke(event)
        }
        else if (event is JanusHandleEvent) {
            attachments[event.sender]?.onEvent(event)
        }
    }

    override fun onDisconnected() {
        sessionId = 0

        // Every pending request is cancelled, because its reply can no longer arrive.
        transactions.forEach { (transaction, handler) ->
            handler.cancel()
        }

        transactions.clear()

        keepaliveJob?.cancel()
        keepaliveJob = null

        // A null handleId marks each plugin as detached, so a later detach sends nothing.
        attachments.forEach { (sender, plugin) -> plugin.handleId = null }
        attachments.clear()
    }

    @PublishedApi
    internal fun sendMessage(message: String, transaction: String, handler: TransactionHandler?) {
        // When not connected, the handler is cancelled at once and nothing is sent.
        if (connectionState != ConnectionState.Connected){
            handler?.cancel()
            return
        }

        Log.v(TAG, "-> Janus: $message")

        // A null handler means no reply is tracked, as for keepalives.
        if (handler != null) {
            transactions[transaction] = handler
        }

        send(message)
    }

    // Reified so the concrete request type is serialised; any outgoing request pushes back the
    // next keepalive.
    internal inline fun <reified T: JanusRequest>sendMessage(request: T, handler: TransactionHandler?) {
        sendMessage(json.encodeToString(request), request.transaction, handler)

        scheduleKeepalive()
    }

    // Suspends until the reply; returns the new handle id after registering the plugin under it,
    // or null on error or cancellation.
    internal suspend fun attach(pluginName: String, janusPlugin: JanusPlugin): Long? {
        val reply = try {
            suspendCoroutine<AttachToPluginReply> { cont ->
                val handler = AttachToPluginHandler(cont)
                val request = AttachToPluginRequest(
                    plugin = pluginName,
                    session_id = sessionId,
                    transaction = nextTransaction(),
                )

                sendMessage(json.encodeToString(request), request.transaction, handler)

                scheduleKeepalive()
            }
        }
        catch (e: Throwable) {
            Log.e(TAG, "Failed to attach to \"$pluginName\"", e)

            null
        }

        if (reply != null) {
            if (reply.success) {
                val handleId = reply.data.id

                attachments[handleId] = janusPlugin

                return handleId
            }

            Log.e(TAG, "Failed to attach to \"$pluginName\". error: \"${reply.error.reason}\"")
        }

        return null
    }

    internal suspend fun detach(janusPlugin: JanusPlugin) {
        // Removed from routing before the request is sent, so no further events reach the plugin;
        // nothing happens if it has no handle.
        janusPlugin.handleId?.let { handleId ->
            attachments.remove(handleId)

            try {
                suspendCoroutine<DetachFromPluginReply> { cont ->
                    val handler = DetachFromPluginHandler(cont)
                    val request = DetachFromPluginRequest(
                        session_id = sessionId,
                        handle_id = handleId,
                        transaction = nextTransaction(),
                    )

                    sendMessage(json.encodeToString(request), request.transaction, handler)

                    scheduleKeepalive()
                }
            }
            catch (e: Throwable) {
                Log.e(TAG, "Fail detach from plugin", e)
            }
        }
    }

    private fun keepalive() {
        val request = KeepaliveRequest(sessionId, "keepalive")

        sendMessage(json.encodeToString(request), request.transaction,  null)

        // Rescheduling keeps keepalives periodic while otherwise idle, one every 30 s.
        scheduleKeepalive()
    }

    private var keepaliveJob: Job? = null

    @PublishedApi
    internal fun scheduleKeepalive() {
        // Only one timer exists; each call restarts the 30 s countdown.
        keepaliveJob?.cancel()

        keepaliveJob = scope.launch {
            delay(KeepaliveTimeout * 1000L)

            // Cleared first because keepalive() calls scheduleKeepalive, which would otherwise
            // cancel this running job.
            keepaliveJob = null

            keepalive() // и перезапускаем ожидание
        }
    }
}
