/*
 * Keeps one OkHttp WebSocket connected to the URL last passed to connect, and reconnects with
 * exponential backoff after each drop until disconnect or disableReconnect clears that URL.
 * Listener callbacks arrive on OkHttp threads and post their state changes and message hooks to
 * the handler's looper. The observable connectionState setter routes every transition: it resets
 * timing fields, calls onConnected or onDisconnected and connectionStateChanged, and schedules
 * reconnects. send also enforces an incoming-message timeout, cancelling the socket when the
 * server stays silent.
 */
package ai.alo.sdk.helpers

import ai.alo.sdk.Log

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import kotlin.properties.Delegates
import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

open class PersistentWebSocket {

    // Incoming message timeout, seconds
    private val timeout: UInt

    protected val handler: Handler
    private val protocol: String

    /**
     * Converts the UInt timeout to Int, passes no subprotocol and leaves the client to be created
     * by the other constructor.
     */
    constructor(logCategory: String, timeout: UInt, looper: Looper) : this(logCategory, looper, timeout.toInt(), "")

    constructor(logCategory: String, looper: Looper, timeoutSeconds: Int, subprotocol: String = "", client: OkHttpClient? = null) {
        this.logCategory = logCategory
        this.timeout = timeoutSeconds.toUInt()
        handler = Handler(looper)
        this.protocol = subprotocol
        // With no client given, each instance builds its own OkHttpClient.
        this.client = client ?: OkHttpClient()
    }

    private val logCategory: String

    private val client: OkHttpClient
    private var webSocket: WebSocket? = null
    /**
     * elapsedRealtime of the last incoming message, or of the moment of connecting; it is 0 while
     * disconnected.
     */
    private var lastInMessageTime: Long = 0
    /**
     * Set by the first send after an incoming message and cleared by the next incoming message, so
     * it marks the oldest unanswered send.
     */
    private var firstMessageWithoutAnswerTime: Long? = null
    private var connectRetries: Int = 0

    /**
     * Empty means inactive: internalConnect does nothing and a disconnect schedules no reconnect.
     */
    private var url: String = ""
    val active: Boolean
        get() = url.length > 0

    enum class ConnectionState {
        Disconnected,
        Connecting,
        Connected,
        Disconnecting,
    }

    private val wsEventsListener = object : WebSocketListener() {

        // True until the socket opens (and again after a close or a failure): a failure
        // is then logged as a failed connect rather than as a disconnect.
        private var connecting = true

        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, logCategory, "Connected")
            connecting = false
            handler.post {
                connectionState = ConnectionState.Connected
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handler.post {
                lastInMessageTime = SystemClock.elapsedRealtime()
                firstMessageWithoutAnswerTime = null
                onMessage(text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            handler.post {
                lastInMessageTime = SystemClock.elapsedRealtime()
                firstMessageWithoutAnswerTime = null
                onMessage(bytes)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            connecting = true
            handler.post {
                connectionState = ConnectionState.Disconnected
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (connecting) {
                Log.e(TAG, logCategory, "Connect failed with \"$t.\"")
            } else {
                Log.d(TAG, logCategory, "Disconnected with \"$t.\"")
            }
            connecting = true
            handler.post {
                connectionState = ConnectionState.Disconnected
            }
        }
    }

    /**
     * Times out after twice the timeout with nothing received, or after one timeout since an
     * unanswered send; with timeout 10 that is 20 s of silence, or 10 s after the first unanswered
     * send.
     */
    private fun isTimedOut(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val firstMessageWithoutAnswerTime = firstMessageWithoutAnswerTime
        return (lastInMessageTime + timeout.toLong() * 2 * 1000 < now
                || firstMessageWithoutAnswerTime != null
                && (firstMessageWithoutAnswerTime + timeout.toLong() * 1000 < now))
    }

    private fun scheduleReconnect() {
        // The delay is 2^min(retries, 6) seconds plus up to 1 s of jitter: 0 retries gives 1–2 s,
        // 3 gives 8–9 s, and 6 or more gives 64–65 s.
        val delay = (1L shl (minOf(connectRetries, 6))) * 1000L + Random.nextLong(0L, 1000L)
        Log.i(TAG, logCategory, "Scheduled reconnect in $delay ms")
        // By the time this runs, the url may be cleared or a socket may already exist;
        // internalConnect then returns without connecting.
        handler.postDelayed({
            internalConnect()
        }, delay)
    }

    /**
     * The observer runs after the value is stored, on the thread that assigned it.
     */
    var connectionState: ConnectionState by Delegates.observable(ConnectionState.Disconnected) { _, oldState, state ->
        Log.d(TAG, logCategory, "$oldState -> $state")

        // Early return if state hasn't changed
        if (oldState == state) return@observable

        when (state) {
            ConnectionState.Disconnected -> {
                // Dropping the reference lets the next internalConnect create a new socket.
                webSocket = null
                lastInMessageTime = 0
                firstMessageWithoutAnswerTime = null
                onDisconnected()
            }
            ConnectionState.Connected -> {
                connectRetries = 0
                // Seeding with the connect time gives the server twice the timeout to send its
                // first message.
                lastInMessageTime = SystemClock.elapsedRealtime()
                firstMessageWithoutAnswerTime = null
                onConnected()
            }
            else -> {
                // Do nothing for other states
            }
        }

        // State change notification
        connectionStateChanged(state, oldState)

        // Reconnect after a disconnect as long as a url is set
        if (state == ConnectionState.Disconnected) {
            if (url.isNotEmpty()) {
                // Only failures before the socket opens raise the retry count; a drop after
                // Connected reset it to 0, so that reconnect uses the shortest delay.
                if (oldState == ConnectionState.Connecting) {
                    connectRetries += 1
                }
                scheduleReconnect()
            } else {
                connectRetries = 0
            }
        }
    }
        private set

    private fun internalConnect() {
        if (url.length == 0) {
            return
        }
        if (webSocket != null) {
            return
        }
        // Without the query, which may carry a token.
        Log.i(TAG, logCategory, "Connecting to \"${url.substringBefore('?')}\"")

        connectionState = ConnectionState.Connecting

        val request = Request.Builder()
            .url(url)
            .apply {
                if (protocol.isNotEmpty()) {
                    addHeader("Sec-WebSocket-Protocol", protocol)
                }
            }
            .build()
        // newWebSocket connects asynchronously; success or failure arrives later through
        // wsEventsListener.
        webSocket = client.newWebSocket(request, wsEventsListener)
    }

    private fun internalDisconnect() {
        val ws: WebSocket? = webSocket
        if (ws == null) {
            return
        }
        // Avoids a second close while the first one is still in progress.
        if (connectionState == ConnectionState.Disconnecting) {
            return
        }
        connectionState = ConnectionState.Disconnecting
        // Code 1000 is a normal closure; onClosed or onFailure then sets Disconnected, which
        // reconnects only if url is still set.
        ws.close(1000, null)
    }

    open fun connect(url: String) {
        // An empty url or a repeat of the current one is ignored.
        if (url.isEmpty() || (this.url == url)) {
            return
        }

        this.url = url

        when (connectionState) {
            ConnectionState.Disconnected -> {
                internalConnect()
            }
            // The new url is already stored, so the Disconnected that follows the close schedules
            // a reconnect to it after the backoff delay.
            ConnectionState.Connecting, ConnectionState.Connected -> {
                internalDisconnect()
            }
            else -> { /* Disconnecting state, already handled */
            }
        }
    }

    /**
     * The current connection stays open, but no reconnect follows once it drops.
     */
    fun disableReconnect() {
        url = ""
    }

    open fun disconnect() {
        // url is cleared before closing so that the resulting Disconnected schedules no reconnect.
        url = ""
        internalDisconnect()
    }

    protected fun send(message: String) {
        if (connectionState != ConnectionState.Connected) {
            return
        }
        // The timeout is checked only here; cancel leads to onFailure, then Disconnected, then a
        // reconnect if url is set.
        if (isTimedOut()) {
            Log.e(TAG, logCategory, "Incoming message timed out. Disconnecting...")
            webSocket?.cancel()
            return
        }
        // Only the first unanswered send starts the clock; later sends keep the earlier time.
        if (firstMessageWithoutAnswerTime == null) {
            firstMessageWithoutAnswerTime = SystemClock.elapsedRealtime()
        }
        webSocket?.send(message)
    }

    protected fun send(message: ByteString) {
        if (connectionState != ConnectionState.Connected) {
            return
        }
        // Follows the same timeout and timing rules as the text overload.
        if (isTimedOut()) {
            Log.e(TAG, logCategory, "Incoming message timed out. Disconnecting...")
            webSocket?.cancel()
            return
        }
        if (firstMessageWithoutAnswerTime == null) {
            firstMessageWithoutAnswerTime = SystemClock.elapsedRealtime()
        }
        webSocket?.send(message)
    }

    protected open fun connectionStateChanged(state: ConnectionState, oldState: ConnectionState) {
        // Nothing to do.
    }

    protected open fun onMessage(text: String) {
        // Nothing to do.
    }

    protected open fun onMessage(bytes: ByteString) {
        // Nothing to do.
    }

    protected open fun onConnected() {
        // Nothing to do.
    }

    protected open fun onDisconnected() {
        // Nothing to do.
    }

    private companion object {
        private val TAG = Log.Source.PersistentWebSocket
    }
}
