/*
 * Runs a push-to-talk floor lock over a persistent WebSocket: `acquire` suspends until the server
 * answers a LOCK request, and `release` or a disconnect resolves or undoes it. Server replies
 * arrive in `onMessage` and are routed by action to handlers that move the current `Lock` through
 * Pending, WaitingReply and Acquired, with timed retry and extend jobs. Every outgoing message
 * also restarts a LOCK_STATUS poll, so the channel's in-use flag stays current. The `lock`,
 * `acquired` and connection state together produce the public `state`. That state is reported to
 * the callback on each change.
 */
package ai.alo.sdk.pttmutex

import ai.alo.sdk.Log
import ai.alo.sdk.PttMutexState
import ai.alo.sdk.helpers.PersistentWebSocket
import ai.alo.sdk.helpers.PersistentWebSocket.ConnectionState
import android.os.Looper
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.properties.Delegates
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Seconds to wait after an UNAVAILABLE reply before sending LOCK again.
 */
internal const val RETRY_TIMEOUT = 1

/**
 * Seconds between a confirmed acquire or EXTENDED reply and the next EXTEND.
 */
internal const val EXTEND_TIMEOUT = 5

/**
 * Seconds of outgoing silence before a LOCK_STATUS request goes out; the same value is also passed
 * to the base socket.
 */
internal const val LOCK_STATUS_TIMEOUT = 6

class PttMutexClient(
    looper: Looper,
    private val onStateChanged: (PttMutexState) -> Unit = {}
) : PersistentWebSocket(TAG.toString(), looper, LOCK_STATUS_TIMEOUT) {

    companion object {
        private val TAG = Log.Source.PttMutexClient
    }

    // Pending means the lock is wanted but no LOCK is outstanding, either because the socket was
    // down or a retry is waiting. WaitingReply means a LOCK was sent and its reply is due.
    enum class LockState {
        Pending,
        WaitingReply,
        Acquired
    }

    // One acquire attempt; `acquireContinuation` is the suspended `acquire` caller, and it is set
    // to null once resumed so it is resumed at most once.
    inner class Lock(
        val id: String,
        var acquireContinuation: Continuation<Boolean>?,
        lockState: LockState
    ) {
        /**
         * Set when `release` runs during WaitingReply; the pending reply then ends the attempt
         * with false instead of granting it.
         */
        var cancel = false
        /**
         * Every assignment, even to the same value, reports the client's overall state.
         */
        var state: LockState by Delegates.observable(lockState) { _, _, _ ->
            onStateChanged(this@PttMutexClient.state)
        }
    }

    // `explicitNulls = false` leaves null properties out of outgoing JSON.
    private val json = Json {
        classDiscriminator = "command"
        explicitNulls = false
        // Defaults such as ClientInformation.action are sent too.
        encodeDefaults = true
        // Lets replies carry fields that `Reply` does not declare.
        ignoreUnknownKeys = true
    }

    private var lockStatusRequestJob : Job? = null
    // Retry, extend and status jobs run on the handler's looper, immediately when already on it,
    // so they share that thread with the socket callbacks.
    private val immediateScope : CoroutineScope = CoroutineScope(SupervisorJob() + handler.asCoroutineDispatcher().immediate)

    private var extendJob : Job? = null
    private var retryJob : Job? = null
    private var clientInformation : ClientInformation? = null
    // Assigning the lock, including clearing it to null, reports the overall state.
    private var lock: Lock? by Delegates.observable(null) { _, _, _ ->
        onStateChanged(state)
    }
    // True while the server says the channel is in use by anyone, this client included; with no
    // own lock it yields ForeignAcquire.
    private var acquired : Boolean by Delegates.observable(false) { _, _, _ ->
        onStateChanged(state)
    }

    private fun onStateChanged(state: PttMutexState) {
        Log.i(TAG, "State: $state")
        onStateChanged.invoke(state)
    }

    // Does nothing until both client information exists and the socket is connected; `onConnected`
    // calls it again after a connect.
    private fun sendClientInformation() {
        clientInformation?.let {
            if (connectionState != ConnectionState.Connected)
                return
            val content = json.encodeToString(it)
            Log.v(TAG, "-> Mutex: \"$content\"")
            send(content)
            scheduleLockStatusRequest()
        }
    }

    private fun sendMessage(action: String, lockId: String) {
        if (connectionState != ConnectionState.Connected)
            return
        val message = Message(action, lockId)
        val content = json.encodeToString(message)
        Log.v(TAG, "-> Mutex: \"$content\"")
        send(content)
        scheduleLockStatusRequest()
    }

    // Debounced: each send cancels the previous timer. For example, a send at 0 s schedules
    // LOCK_STATUS at 6 s, and an EXTEND at 5 s moves it to 11 s.
    private fun scheduleLockStatusRequest() {
        lockStatusRequestJob?.cancel()
        lockStatusRequestJob = immediateScope.launch {
            delay(LOCK_STATUS_TIMEOUT.seconds)
            lockStatusRequestJob = null
            clientInformation?.let {
                // This send reschedules the timer itself, so the poll repeats every 6 s while
                // connected and idle.
                sendMessage("LOCK_STATUS", it.channelId)
            }
        }
    }

    // Derived on each read, never stored: Disconnecting counts as Disconnected, and lock details
    // matter only while Connected.
    val state: PttMutexState
        get() {
            when (connectionState) {
                ConnectionState.Disconnected -> return PttMutexState.Disconnected
                ConnectionState.Connecting -> return PttMutexState.Connecting
                ConnectionState.Disconnecting -> return PttMutexState.Disconnected
                ConnectionState.Connected -> { }
            }

            // With no own lock, the server-reported in-use flag picks between ForeignAcquire and
            // Available.
            if (lock == null) {
                return if (acquired) PttMutexState.ForeignAcquire else PttMutexState.Available
            }

            when(lock!!.state) {
                LockState.Pending -> return PttMutexState.Acquiring
                LockState.WaitingReply -> return PttMutexState.Acquiring
                LockState.Acquired -> return PttMutexState.Acquired
            }
        }

    override fun connectionStateChanged(state: ConnectionState, oldState: ConnectionState) {
        onStateChanged(this.state)
    }

    override fun onConnected() {
        sendClientInformation()
        tryRetry()
    }

    // A closing socket ends any pending or waiting acquire with false and drops the lock, and
    // stops the status poll.
    override fun onDisconnected() {
        internalRelease(true)

        lockStatusRequestJob?.cancel()
        lockStatusRequestJob = null

        // With no channel configured, calls the base `disconnect` directly, bypassing this class's
        // override.
        if (clientInformation?.channelId.isNullOrEmpty())
            super.disconnect()
    }

    private fun tryExtend() {
        if (lock == null)
            return
        if (lock!!.state != LockState.Acquired) {
            return
        }
        sendMessage("EXTEND", lock!!.id)
    }

    // At most one extend timer exists; a second call while one is scheduled is ignored.
    private fun scheduleExtend() {
        if (extendJob != null) {
            return
        }
        extendJob = immediateScope.launch {
            delay(EXTEND_TIMEOUT.seconds)
            tryExtend()
            // Cleared only after `tryExtend`, so the EXTENDED reply that follows can schedule the
            // next cycle.
            extendJob = null
        }
    }

    // Only a WaitingReply lock can become Acquired; an ACQUIRED reply in any other state is logged
    // and ignored.
    private fun onLockAcquired() {
        if (lock == null)
            return
        when(lock!!.state) {
            LockState.Pending -> {
                Log.e(TAG, "Got \"ACQUIRED\" for \"${lock!!.id}\" with \"Pending\" state")
            }
            LockState.Acquired -> {
                Log.e(TAG, "Got \"ACQUIRED\" for \"${lock!!.id}\" with \"Acquired\" state")
            }
            LockState.WaitingReply -> {
                lock!!.state = LockState.Acquired

                if (lock!!.cancel) {
                    Log.e(TAG, "Got \"ACQUIRED\" for cancelled \"${lock!!.id}\"")
                    lock!!.acquireContinuation?.let {
                        // `post` defers the resume to a later looper message, after these state
                        // changes are done, and the continuation is nulled so it cannot be resumed
                        // twice.
                        handler.post { it.resume(false) }
                        lock!!.acquireContinuation = null
                    }
                    // The lock is already Acquired here, so this sends UNLOCK and clears
                    // `acquired`, which returns the lock granted after cancelling.
                    internalRelease(true)
                } else {
                    lock!!.acquireContinuation?.let {
                        handler.post { it.resume(true) }
                        lock!!.acquireContinuation = null
                    }
                    scheduleExtend()
                }
            }
        }
    }

    // Sends LOCK only for a Pending lock, which moves it to WaitingReply; used both after
    // reconnect and by the retry timer.
    private fun tryRetry() {
        if (lock == null)
            return
        if (lock!!.state != LockState.Pending)
            return
        lock!!.state = LockState.WaitingReply
        sendMessage("LOCK", lock!!.id)
    }

    // Retries one second later; as with extend, only one timer is kept at a time.
    private fun scheduleRetry() {
        if (retryJob != null) {
            return
        }
        retryJob = immediateScope.launch {
            delay(RETRY_TIMEOUT.seconds)
            tryRetry()
            retryJob = null
        }

    }

    // An UNAVAILABLE reply sends a waiting lock back to Pending, so `acquire` keeps retrying every
    // second until the lock is granted, cancelled or the socket closes.
    private fun onLockUnavailable() {
        if (lock == null)
            return
        when(lock!!.state) {
            LockState.Pending -> {
                Log.e(TAG, "Got \"UNAVAILABLE\" for \"${lock!!.id}\" with \"Pending\" state")

            }
            LockState.Acquired -> Log.e(TAG, "Got \"UNAVAILABLE\" for \"${lock!!.id}\" with \"Acquired\" state")
            LockState.WaitingReply -> {
                lock!!.state = LockState.Pending

                if (lock!!.cancel) {
                    Log.e(TAG, "Got \"UNAVAILABLE\" for cancelled \"${lock!!.id}\"")
                    lock!!.acquireContinuation?.let {
                        handler.post { it.resume(false) }
                        lock!!.acquireContinuation = null
                    }
                    internalRelease(true)
                } else {
                    // The continuation stays unresumed, so the caller of `acquire` stays suspended
                    // across retries.
                    scheduleRetry()
                }
            }
        }
    }

    // Only status for this client's channel counts; any lockStatus other than IN_USE marks the
    // channel free.
    private fun onLockStatus(reply: Reply) {
        if (clientInformation?.channelId == reply.lockId) {
            acquired = reply.lockStatus == "IN_USE"
        }
    }

    // Replies for another lock id are ignored; with no own lock, only ACQUIRED_BY_SOMEONE_ELSE
    // matters.
    private fun onLockReply(reply: Reply) {
        if (lock == null) {
            if (reply.lockStatus == "ACQUIRED_BY_SOMEONE_ELSE") {
                acquired = true
            }
            return
        }
        if (lock!!.id != reply.lockId)
            return
        when(reply.lockStatus) {
            "ACQUIRED" -> {
                acquired = true
                onLockAcquired()
            }
            "UNAVAILABLE" -> {
                // UNAVAILABLE means someone else holds the channel, and ACQUIRED means this client
                // does; both set the in-use flag.
                acquired = true
                onLockUnavailable()
            }
        }
    }

    // A RELEASED reply for this channel clears the in-use flag, whoever held it.
    private fun onUnlockReply(reply: Reply) {
        if (clientInformation == null) {
            return
        }
        if (reply.lockStatus != "RELEASED")
            return
        if (clientInformation!!.channelId != reply.lockId) {
            return
        }
        acquired = false
    }

    // Only a matching EXTENDED reply keeps the extend cycle going; a missing or other reply stops
    // further EXTENDs.
    private fun onExtendReply(reply: Reply) {
        if (lock == null)
            return
        if (lock!!.id != reply.lockId)
            return
        if (reply.lockStatus != "EXTENDED")
            return
        scheduleExtend()
    }

    override fun onMessage(text: String) {
        Log.v(TAG, "<- Mutex: \"$text\"")
        // All three `Reply` fields are required, so text missing any of them makes decoding throw;
        // unknown actions fall through the `when`.
        val reply = json.decodeFromString<Reply>(text)
        when(reply.action) {
            "LOCK" -> onLockReply(reply)
            "UNLOCK" -> onUnlockReply(reply)
            "EXTEND" -> onExtendReply(reply)
            "LOCK_STATUS" -> onLockStatus(reply)
        }
    }

    // Changes the parent id in place on the stored user context; a blank id is stored as an empty
    // string, and the updated information is resent if connected.
    fun updateClientInformationContext(parentMessageId: String) {
        clientInformation?.let {
            if (parentMessageId.isNotBlank()) {
                it.user.context.parentId = parentMessageId
            } else {
                it.user.context.parentId = ""
            }
            sendClientInformation()
        }
    }

    // The new information is compared with the stored one by equality. Changed details drop the
    // current lock attempt before connecting.
    fun connect(
        url: String,
        deviceId: String,
        userId: String,
        userName: String,
        channelId: String,
        roomId: String,
        languageCode: String,
        parentMessageId: String,
    ) {
        val newClientInformation = ClientInformation(
            channelId,
            User(
                deviceId,
                userId,
                userName,
                roomId,
                languageCode,
                UserContext(parentMessageId)
            )
        )
        val needSend = clientInformation != newClientInformation
        if (needSend) {
            clientInformation = newClientInformation
            // A WaitingReply lock is only marked cancelled here and stays until its reply arrives.
            release()
        }
        connect(url)
        // When the socket was already connected, `onConnected` will not run again, so changed
        // information is sent here.
        if (connectionState == ConnectionState.Connected && needSend) {
            sendClientInformation()
        }
    }

    // Releases first, so an UNLOCK can still go out before the socket closes.
    override fun disconnect() {
        release()
        clientInformation = null
        super.disconnect()
    }

    // Returns false at once without information, with a lock already present, or while the channel
    // is in use. Otherwise it suspends until a reply, a release or a disconnect resumes it.
    suspend fun acquire(isStoreForward: Boolean) : Boolean {
        if (clientInformation == null)
            return false
        if (lock != null)
            return false
        if (acquired)
            return false
        return suspendCoroutine { cont ->
            clientInformation?.let {
                // When not connected and not store-forward, the lock waits as Pending until
                // `onConnected` sends LOCK.
                if (connectionState == ConnectionState.Connected || isStoreForward) {
                    lock = Lock(it.channelId, cont, LockState.WaitingReply)
                    sendMessage("LOCK", it.channelId)
                } else {
                    lock = Lock(it.channelId, cont, LockState.Pending)
                }
            }
        }
    }


    // With `socketClosing` false, a WaitingReply lock is only flagged and kept so its reply can
    // finish it. Every other path clears the timers and the lock.
    private fun internalRelease(socketClosing: Boolean) {
        lock?.let {
            when(it.state) {
                LockState.Pending -> {
                    it.acquireContinuation?.let { continuation ->
                        handler.post { continuation.resume(false) }
                        it.acquireContinuation = null
                    }
                }
                LockState.WaitingReply -> {
                    if (socketClosing) {
                        it.acquireContinuation?.let { continuation ->
                            handler.post { continuation.resume(false) }
                            it.acquireContinuation = null
                        }
                    } else {
                        it.cancel = true
                        return
                    }
                }
                LockState.Acquired -> {
                    if (it.acquireContinuation != null) {
                    }
                    sendMessage("UNLOCK", it.id)
                    acquired = false
                }
            }
        }
        // Timers are cancelled so a stale retry or extend cannot fire for a lock that is gone.
        extendJob?.cancel()
        extendJob = null
        retryJob?.cancel()
        retryJob = null
        lock = null
    }

    fun release() {
        internalRelease(false)
    }
}
