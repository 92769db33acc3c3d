/*
 * Binds an Android client to the SDK's Service and relays calls and state events between them.
 * attach() starts and binds the service and suspends until the ServiceConnection hands back a
 * Service.Binder. It then registers an internal StateCallbacks proxy that re-posts each service
 * event to the caller's Looper. The binder field and the attaching flag together give the reported
 * ServiceState. Most control methods forward to the binder and do nothing when detached: the
 * suspend ones then return false, the rest return null.
 */
package ai.alo.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A base Context must exist before attach(), so pass applicationContext here or call
 * attachContext() once later. The default looper requires the constructing thread to have a
 * Looper, otherwise myLooper()!! throws.
 */
public class ServiceWrapper(
    private val callbacks: StateCallbacks,
    looper: Looper = Looper.myLooper()!!,
    applicationContext: Context? = null
) : ContextWrapper(applicationContext) {
    private companion object {
        const val TAG = "ServiceWrapper"
    }

    private val handler = Handler(looper)

    // Resumes the pending attach() with the bound binder once the service connects
    private val serviceConnection = object : ServiceConnection {
        // Set by attach() just before bindService and cleared after the first resume, because
        // resuming a Continuation twice throws.
        var attachContinuation: Continuation<Service.Binder?>? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            attachContinuation?.resume(service as? Service.Binder)
            attachContinuation = null
        }

        // Does nothing, so the binder field keeps its value after a disconnect until detach() is
        // called.
        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    private var service: Service.Binder? = null
    private var attaching = false

    /**
     * A non-null binder wins over the attaching flag, so when both are set the state reads as
     * Attached.
     */
    private val serviceState: ServiceState
        get() = when {
            service != null -> ServiceState.Attached
            attaching -> ServiceState.Attaching
            else -> ServiceState.Detached
        }

    /**
     * This proxy, not callbacks, is what gets registered with the binder. Every event is posted to
     * the handler, so callbacks run on the looper thread in posting order.
     */
    private val callbacksProxy = object : StateCallbacks {
        override fun serviceStateChanged(state: ServiceState) {
            handler.post {
                callbacks.serviceStateChanged(state)
            }
        }

        override fun serviceActivityChanged(active: Boolean) {
            handler.post {
                callbacks.serviceActivityChanged(active)
            }
        }

        override fun connectionStateChanged(state: MediaServerConnectionState) {
            handler.post {
                callbacks.connectionStateChanged(state)
            }
        }

        override fun roomStateChanged(state: RoomState) {
            handler.post {
                callbacks.roomStateChanged(state)
            }
        }

        override fun roomMuteChanged(muted: Boolean) {
            handler.post {
                callbacks.roomMuteChanged(muted)
            }
        }

        override fun ttsRoomStateChanged(state: RoomState) {
            handler.post {
                callbacks.ttsRoomStateChanged(state)
            }
        }

        override fun pttMutexStateChanged(state: PttMutexState) {
            handler.post {
                callbacks.pttMutexStateChanged(state)
            }
        }

        override fun storeForwardStateChanged(state: StoreForwardState) {
            handler.post {
                callbacks.storeForwardStateChanged(state)
            }
        }

        override fun presenceStateChanged(state: PresenceState) {
            handler.post {
                callbacks.presenceStateChanged(state)
            }
        }

        override fun outputAudioDevicesChanged(outputAudioDevices: Set<OutputAudioDevice>) {
            handler.post {
                callbacks.outputAudioDevicesChanged(outputAudioDevices)
            }
        }

        override fun requiredAudioUsageChanged(usage: AudioUsage) {
            handler.post {
                callbacks.requiredAudioUsageChanged(usage)
            }
        }

        override fun updateStateChanged(state: UpdateState) {
            handler.post {
                callbacks.updateStateChanged(state)
            }
        }
    }

    /**
     * Sets the ContextWrapper base, which is needed when the constructor received null.
     */
    public fun attachContext(applicationContext: Context) = attachBaseContext(applicationContext)

    public suspend fun attach(linkedActivity: Activity) {
        // A second call while attaching or attached returns at once and sends no events.
        if (attaching || service != null) return
        assert(serviceState == ServiceState.Detached)
        attaching = true
        assert(serviceState == ServiceState.Attaching)
        callbacksProxy.serviceStateChanged(ServiceState.Attaching)
        val intent = Intent(this, Service::class.java)
        // Tells the service which activity class is linked, as a qualified-name string under the
        // key "activity".
        intent.putExtra("activity", linkedActivity::class.qualifiedName)
        // Starting the service first matters: bindService below passes flags 0, without
        // BIND_AUTO_CREATE, so the bind alone does not create the service.
        startService(intent)
        // Suspends until onServiceConnected runs. If the binder is not a Service.Binder, service
        // stays null and the state reported below is Detached.
        service = suspendCoroutine {
            serviceConnection.attachContinuation = it
            bindService(intent, serviceConnection, 0)
        }
        attaching = false
        callbacksProxy.serviceStateChanged(serviceState)
        // Registration comes after the state event is posted, so clients see the new ServiceState
        // before any event from the service.
        service?.registerClient(callbacksProxy)
    }

    public fun detach(clearCachedSettings: Boolean = false) {
        service?.let {
            // Cached settings are cleared through the binder before unbinding, while the binder is
            // still in use.
            if (clearCachedSettings) service?.clearCachedSettings()
            unbindService(serviceConnection)
            service = null
            callbacksProxy.serviceStateChanged(ServiceState.Detached)
        }
    }

    /**
     * Stops the service even when not attached, because stopService does not depend on the
     * binding.
     */
    public fun stop(clearCachedSettings: Boolean = false) {
        detach(clearCachedSettings)
        stopService(Intent(this, Service::class.java))
    }

    public fun setOptions(options: Options) = service?.setOptions(options)

    public fun connect(
        connectArguments: ConnectArguments,
        presenceConnectArguments: PresenceConnectArguments
    ) =
        service?.connect(connectArguments, presenceConnectArguments)

    public fun disconnect() = service?.disconnect()

    /**
     * Returns false when detached, otherwise the binder's result.
     */
    public suspend fun softPttButtonPressed() = service?.softPttButtonPressed() ?: false

    public suspend fun softPttButtonReleased() {
        service?.softPttButtonReleased()
    }

    public suspend fun intercomMute() = service?.intercomMute() ?: false

    public suspend fun intercomUnmute() = service?.intercomUnmute() ?: false

    public suspend fun startBroadcastAlert(
        messageId: String,
        messageContent: String
    ) = service?.startBroadcastAlert(messageId, messageContent) ?: false

    public suspend fun updateUserContext(
        parentMessageId: String
    ) = service?.updateUserContext(parentMessageId) ?: false

    public suspend fun stopBroadcastAlert() = service?.stopBroadcastAlert() ?: false

    public suspend fun setServiceBootEnabled(isEnabled: Boolean) =
        service?.setServiceBootEnabled(isEnabled) ?: false

    public suspend fun setPlayPausePTTEnabled(isEnabled: Boolean) =
        service?.setPlayPausePTTEnabled(isEnabled) ?: false

    @Throws(IllegalArgumentException::class, RuntimeException::class)
    public suspend fun startLocationTracking(
        awsAccessKey: String,
        awsSecretKey: String,
        awsClientId: String,
        awsRefreshToken: String,
        awsDeviceKey: String,
        deviceId: String,
        targetUrl: String,
        request: LocationRequest
    ) =
        service?.startLocationTracking(
            awsAccessKey,
            awsSecretKey,
            awsClientId,
            awsRefreshToken,
            awsDeviceKey,
            deviceId,
            targetUrl,
            request
        ) ?: false

    /**
     * Returns null when detached, like the other non-suspend forwards.
     */
    public fun stopLocationTracking() = service?.stopLocationTracking()

    public fun setOutputAudioDevicesPriority(outputDevicesPriority: Array<OutputAudioDevice>) =
        service?.setOutputAudioDevicesPriority(outputDevicesPriority)
}
