/*
 * Owns the single looper thread on which ConnectionsManager lives. start() builds the handler, a
 * coroutine dispatcher over it and the manager, then queues onCreate and registers a broadcast
 * receiver delivered on that handler. Manager events reach an internal StateCallbacks, which
 * forwards each to the one attached client, if any, and reports activity changes to
 * foregroundRequired. Shutdown takes two steps: quitSafely from another thread unregisters the
 * receiver and queues onDestroy, and the looper quits only once the connection state is
 * Disconnected.
 */
package ai.alo.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.Delegates

import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

internal class ServiceWorkerThread(
    private val context: Context,
    private val foregroundRequired: (Boolean) -> Unit
) : HandlerThread("Alo.ai Service Worker") {
    private companion object {
        private const val TAG = "Alo.ai Service Worker"
    }

    /**
     * Assigned in start(); touching it earlier throws.
     */
    lateinit var handler: Handler
    lateinit var dispatcher: HandlerDispatcher
    lateinit var connectionsManager: ConnectionsManager

    // Only one client may be attached at a time; a newly attached client receives the current state.
    var clientCallbacks: StateCallbacks? by Delegates.vetoable(null) { _, oldValue, newValue ->
        if (oldValue != null && newValue != null) {
            // Replacing one non-null client with another is refused, so the first client stays
            // until it is cleared to null.
            false
        } else {
            // The replay runs before the new value is stored, on the thread doing the assignment,
            // which the Service always posts to the worker.
            if (newValue != null) {
                newValue.serviceActivityChanged(connectionsManager.active)
                newValue.connectionStateChanged(connectionsManager.connectionState)
                newValue.roomStateChanged(connectionsManager.audioRoom.state)
                newValue.roomMuteChanged(connectionsManager.roomMuted)
                newValue.ttsRoomStateChanged(connectionsManager.ttsAudioRoom.state)
                newValue.pttMutexStateChanged(connectionsManager.pttMutexClient.state)
                newValue.outputAudioDevicesChanged(connectionsManager.audioOutputManager.outputDevices)
                newValue.requiredAudioUsageChanged(connectionsManager.audioOutputManager.requiredUsage)
            }
            true
        }
    }

    /**
     * Set once by the first cross-thread quitSafely; later calls then return false.
     */
    private val destroing = AtomicBoolean(false)

    /**
     * Receives every ConnectionsManager event. Store-forward, presence, update and service states
     * are not replayed on attach, so a new client sees them only at their next change.
     */
    private val callbacks = object : StateCallbacks {
        override fun serviceStateChanged(state: ServiceState) {
            clientCallbacks?.serviceStateChanged(state)
        }

        override fun serviceActivityChanged(active: Boolean) {
            clientCallbacks?.serviceActivityChanged(active)
            // Runs even with no client attached, so foreground follows activity regardless of
            // binding.
            foregroundRequired(active)
        }

        override fun connectionStateChanged(state: MediaServerConnectionState) {
            clientCallbacks?.connectionStateChanged(state)
            // Second step of shutdown: a disconnect that arrives after onDestroy ends the looper.
            if (state == MediaServerConnectionState.Disconnected && destroing.get()) quitSafely()
        }

        override fun roomStateChanged(state: RoomState) {
            clientCallbacks?.roomStateChanged(state)
        }

        override fun roomMuteChanged(muted: Boolean) {
            clientCallbacks?.roomMuteChanged(muted)
        }

        override fun ttsRoomStateChanged(state: RoomState) {
            clientCallbacks?.ttsRoomStateChanged(state)
        }

        override fun pttMutexStateChanged(state: PttMutexState) {
            clientCallbacks?.pttMutexStateChanged(state)
        }

        override fun storeForwardStateChanged(state: StoreForwardState) {
            clientCallbacks?.storeForwardStateChanged(state)
        }

        override fun presenceStateChanged(state: PresenceState) {
            clientCallbacks?.presenceStateChanged(state)
        }

        override fun outputAudioDevicesChanged(outputAudioDevices: Set<OutputAudioDevice>) {
            clientCallbacks?.outputAudioDevicesChanged(outputAudioDevices)
        }

        override fun requiredAudioUsageChanged(usage: AudioUsage) {
            clientCallbacks?.requiredAudioUsageChanged(usage)
        }

        override fun updateStateChanged(state: UpdateState) {
            clientCallbacks?.updateStateChanged(state)
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "Action ${intent.action}")
            connectionsManager.onReceiveBroadcast(intent)
        }
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter()
        ConnectionsManager.prepareBroadcastReceiverFilter(filter)
        // Passing the handler delivers onReceive on the worker thread, where connectionsManager is
        // used.
        context.registerReceiver(broadcastReceiver, filter, null, handler)
    }

    private fun unregisterBroadcastReceiver() {
        context.unregisterReceiver(broadcastReceiver)
    }

    /**
     * super.start() must come first because looper is available only once the thread runs.
     * onCreate is queued ahead of any work posted after start returns.
     */
    override fun start() {
        super.start()
        handler = Handler(looper)
        dispatcher = handler.asCoroutineDispatcher()
        connectionsManager = ConnectionsManager(callbacks, context, looper)

        handler.post {
            connectionsManager.onCreate()
        }
        registerBroadcastReceiver()
    }

    // Called from another thread, this starts a graceful shutdown; the looper quits once the connection is down.
    override fun quitSafely(): Boolean {
        // The nested call from the posted block below lands here on the worker thread and quits
        // directly.
        if (looper == Looper.myLooper()) {
            return super.quitSafely()
        } else if (looper != null) {
            if (destroing.compareAndSet(false, true)) {
                unregisterBroadcastReceiver()

                handler.post {
                    connectionsManager.onDestroy()
                    // If onDestroy already left the connection Disconnected, quit now; otherwise
                    // connectionStateChanged quits when Disconnected arrives.
                    if (connectionsManager.connectionState == MediaServerConnectionState.Disconnected) {
                        quitSafely()
                    }
                }
                return true
            }
            return false
        }
        // A null looper means the thread has not started or has already ended.
        return false
    }
}
