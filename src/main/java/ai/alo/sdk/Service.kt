/*
 * Runs the SDK as an Android service whose connection work all happens on one ServiceWorkerThread.
 * Bound clients call the inner Binder, which queues each request onto that thread's handler so
 * ConnectionsManager is used from a single looper. On start it saves the launching activity's name
 * in PersistentSettings. When a start brings no name but one was saved earlier and service boot is
 * enabled, it rebuilds the connect arguments from saved settings and connects by itself. The
 * worker thread's activity changes turn the foreground notification on and off, and removing the
 * task either reconnects the same way or stops the service.
 */
package ai.alo.sdk

import ai.alo.sdk.audio.BroadcastAlertSingleton
import ai.alo.sdk.authentication.Authenticator
import ai.alo.sdk.galmerio.GalmerioSupport
import ai.alo.sdk.settings.PersistentSettings
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationRequest
import kotlinx.coroutines.withContext

/**
 * Shared by createNotificationChannel and the API 26+ Notification.Builder, so both must use this
 * same constant.
 */
private const val NotificationChannelId = "NorroRaServiceNotificationChannel"

/**
 * Id passed to startForeground; stopForeground(true) removes the notification posted under it.
 */
private const val ServiceNotificationId = 1024

class Service : android.app.Service() {
    companion object {
        const val TAG = "Service"
        /**
         * Goes in the third ConnectArguments slot when launchServiceOnlyMode connects without a
         * bound client.
         */
        const val SERVICE_ONLY_FLAG = "SERVICE_ONLY"
    }

    /**
     * One Binder per service instance, returned from every onBind.
     */
    private val binder = Binder()

    // The worker thread asks to enter or leave foreground; the switch happens on the main thread.
    internal val workerThread = ServiceWorkerThread(this) { foreground ->
        android.os.Handler(Looper.getMainLooper()).post {
            if (foreground) {
                this.setForeground()
            } else {
                this.stopForeground()
            }
        }
    }

    override fun onCreate() {
        Rollbar.debug("[Service] onCreate")
        super.onCreate()

        // start() creates the lateinit handler, dispatcher and connectionsManager, so it must run
        // before onStartCommand or onBind touch them; the platform calls onCreate before either.
        workerThread.start()
    }

    override fun onDestroy() {
        Rollbar.debug("[Service] onDestroy")
        // Called from the main thread, this only begins shutdown; the worker looper keeps running
        // until the connection reports Disconnected.
        workerThread.quitSafely()
        super.onDestroy()
    }

    /**
     * Written by bind and unbind callbacks.
     */
    private var bound: Boolean = false
    /**
     * True while startForeground is in effect; it guards against starting twice and against
     * stopping when not started.
     */
    private var foreground: Boolean = false
    /**
     * Fully qualified class name of the activity the notification opens; empty means none is
     * known.
     */
    private var activityName: String = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {

            // An intent without the extra resets the name to empty, while a null intent keeps the
            // value from an earlier start in this instance.
            activityName = intent.getStringExtra("activity") ?: ""
            if (activityName.isNotEmpty()) {
                Log.d(TAG, "!!! +++ Setting activity name: $activityName")
                // Saving the name lets a later start that carries no name recover it from
                // settings.
                PersistentSettings(workerThread.connectionsManager).apply {
                    autoStartActivityName = activityName
                }
            }

            // Every start that carries an intent silences a running broadcast alert.
            BroadcastAlertSingleton.getInstance(workerThread.connectionsManager).stopAlert()
        }

        // Runs on every start, including a null intent.
        Authenticator.setContext(workerThread.connectionsManager)

        Log.d(TAG, "!!! +++ onStartCommand $activityName")

        // Example: the system restarts the service with a null intent, so a fresh instance has
        // activityName "" and settings hold a saved class name; the name is loaded and the service
        // reconnects by itself. A second null-intent start in the same instance skips this block.
        if (activityName.isEmpty()) {
            Log.d(TAG, "!!! +++ getting activity name: $activityName")
            activityName = "${PersistentSettings(workerThread.connectionsManager).autoStartActivityName}"
            Log.d(TAG, "!!! +++ Activity name from settings: $activityName")
            Log.d(TAG, "!!! +++ onStartCommand intent XXX")

            Rollbar.info("[Service] onStartCommand")
            if (activityName.isNotEmpty()) {
                Log.d(TAG, "!!! +++ onStartCommand intent XXX 2")
                launchServiceOnlyMode()
            }
        }

        // Registration happens on every start, whichever path was taken above.
        GalmerioSupport(this).registerApplication()

        // Returning the base result leaves restart behaviour at the platform default.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Nothing happens unless serviceBootEnabled is set. Any exception is logged and swallowed, so
     * a failure leaves the service running but not connected.
     */
    private fun launchServiceOnlyMode() {
        Log.d(TAG, "!!! +++ launchServiceOnlyMode")

        try {
            if (PersistentSettings(workerThread.connectionsManager).serviceBootEnabled) {
                Log.d(TAG, "!!! +++ Service Boot is Enabled")

                val rollbarEnvironment =
                    PersistentSettings(workerThread.connectionsManager).lastRollbarEnvironment
                // Without a saved environment Rollbar is not set up here, but the connect still
                // goes ahead.
                if (rollbarEnvironment != null) {
                    Log.d(TAG, "!!! +++ launchServiceOnlyMode - Rollbar - $rollbarEnvironment")

                    // init must come before configure.
                    Rollbar.init(this.applicationContext)

                    val rollbarConfig =
                        RollbarConfig(
                            rollbarEnvironment,
                            "${PersistentSettings(workerThread.connectionsManager).lastRollbarId}",
                            "${PersistentSettings(workerThread.connectionsManager).lastRollbarUsername}",
                            "${PersistentSettings(workerThread.connectionsManager).lastRollbarEmail}",
                        )
                    Rollbar.configure(rollbarConfig)

                    Rollbar.debug("[Service] launchServiceOnlyMode - Launching")
                }

                // Positional arguments: slots with no saved value get empty strings or false, and
                // the boot flag is read again from settings.
                val connectArguments =
                    ConnectArguments(
                        "",
                        "",
                        SERVICE_ONLY_FLAG,
                        "${PersistentSettings(workerThread.connectionsManager).lastLanguageCode}",
                        "${PersistentSettings(workerThread.connectionsManager).lastDeviceId}",
                        "${PersistentSettings(workerThread.connectionsManager).lastUserId}",
                        "",
                        TTSNotifications.None,
                        "${PersistentSettings(workerThread.connectionsManager).lastAuthorizationToken}",
                        false,
                        false,
                        "",
                        PersistentSettings(workerThread.connectionsManager).serviceBootEnabled,
                        "${PersistentSettings(workerThread.connectionsManager).lastRefreshToken}",
                        "${PersistentSettings(workerThread.connectionsManager).lastTokenServer}",
                        false
                    )

                // Built from the saved MQTT endpoint, client id, authorizer and tenant, with two
                // empty slots and the fixed name "presence".
                val presenceConnectArguments =
                    PresenceConnectArguments(
                        "${PersistentSettings(workerThread.connectionsManager).lastMqttEndpoint}",
                        "${PersistentSettings(workerThread.connectionsManager).lastClientId}",
                        "${PersistentSettings(workerThread.connectionsManager).lastAuthorizerName}",
                        "",
                        "",
                        "${PersistentSettings(workerThread.connectionsManager).lastTenantId}",
                        "presence"
                    )

                // Runs synchronously on this thread, so the cached token is loaded before the
                // worker thread handles the connect posted next.
                Authenticator.setJwtTokenFromCache()
                binder.connect(connectArguments, presenceConnectArguments)
            } else {
                Log.d(TAG, "!!! +++ Service Boot is NOT Enabled")
            }

            Log.d(TAG, "!!! +++ launchServiceOnlyMode intent Done")

        } catch (e: Exception) {
            ai.alo.sdk.Log.d(BootCompletedReceiver.TAG, "!!! +++ Error launchServiceOnlyMode ${e.message}")
        }

    }

    /**
     * Fires when the user removes the app's task. With service boot enabled the service stays
     * alive and reconnects without a client; otherwise it stops itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Rollbar.debug("[Service] onTaskRemoved")

        workerThread.connectionsManager.updateUserContext("")

        super.onTaskRemoved(rootIntent)

        Log.d(TAG, "!!! +++ onTaskRemoved")

        if (PersistentSettings(workerThread.connectionsManager).serviceBootEnabled) {
            Rollbar.debug("[Service] onTaskRemoved - Loading Service Only Config")
            launchServiceOnlyMode()
        } else {
            Log.d(TAG, "!!! +++ onTaskRemoved - stopping")
            stop()
        }
    }

    /**
     * Every bind gets the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder {
        Rollbar.debug("[Service] onBind")
        bound = true
        return binder
    }

    override fun onRebind(intent: Intent?) {
        Rollbar.debug("[Service] onRebind")
        bound = true
    }

    /**
     * Clearing clientCallbacks is posted because the vetoable setter and all forwarding run on the
     * worker thread. Returning true makes the system call onRebind on the next bind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Rollbar.debug("[Service] onUnbind")
        bound = false
        workerThread.handler.post {
            workerThread.clientCallbacks = null
        }
        return true
    }

    /**
     * Does nothing below API 26. The channel is silent and low importance, and creating it again
     * with the same id on every setForeground is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(NotificationChannelId, "ALO Notification Channel", importance)
            notificationChannel.setSound(null, null)

            val notificationManager = this.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Does nothing if no activity name is known or the service is already in foreground. If
     * Class.forName cannot find the name, it logs and stays in background.
     */
    private fun setForeground() {

        if (activityName.isBlank()) {
            return
        }
        if (foreground) {
            return
        }

        val activityClass: Class<*>
        try {
            activityClass = Class.forName(activityName)
        } catch (e:ClassNotFoundException) {
            Log.d(TAG, "Can't configure foreground service. Activity \"$activityName\" is not known.")
            return
        }

        createNotificationChannel()
        val notificationIntent = Intent(this, activityClass)
        // Brings an existing instance of the activity to the front instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val notificationBuilder =
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE).let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, NotificationChannelId)
                } else {
                    Notification.Builder(this)
                }
                    .setContentIntent(it)
                    .setSmallIcon(R.drawable.notification_small_icon)
            }
        startForeground(ServiceNotificationId, notificationBuilder.build())
        // Set only after startForeground, so a missing activity class leaves the flag false and a
        // later request tries again.
        foreground = true
    }

    private fun stopForeground() {
        if (foreground) {
            // true removes the notification as the service leaves foreground.
            this.stopForeground(true)
            foreground = false
        }
    }

    private fun stop() {
        // Leads to onDestroy, which begins the worker thread shutdown.
        this.stopSelf()
    }

    /**
     * Client API. Plain methods post fire-and-forget work to the worker handler. Suspend methods
     * switch to the dispatcher built on that same handler and return ConnectionsManager's result,
     * so both kinds run on the worker looper in the order they were queued.
     */
    inner class Binder: android.os.Binder() {

        /**
         * Posted so the vetoable setter runs on the worker thread; while another client is
         * registered the new one is refused without notice.
         */
        fun registerClient(clientCallbacks: StateCallbacks) {
            workerThread.handler.post{
                workerThread.clientCallbacks = clientCallbacks
            }
        }

        /**
         * Runs on the caller's thread, not the worker, with the Service as context.
         */
        fun clearCachedSettings() {
            Log.d(TAG, "!!! +++ clearCachedSettings")
            PersistentSettings(this@Service).apply {
                clearAll()
            }
        }

        fun stop() {
            this@Service.stop()
        }

        fun connect(connectArguments: ConnectArguments,presenceConnectArguments: PresenceConnectArguments) {
            workerThread.handler.post {
                workerThread.connectionsManager.connect(connectArguments,presenceConnectArguments)
            }
        }

        fun disconnect() {
            workerThread.handler.post {
                workerThread.connectionsManager.disconnect()
            }
        }

        fun setOptions(options: Options) {
            workerThread.handler.post {
                workerThread.connectionsManager.options = options
            }
        }

        /**
         * Suspends the caller until the worker thread returns the press result.
         */
        suspend fun softPttButtonPressed(): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.softPttButtonPressed()
            }
        }

        suspend fun softPttButtonReleased() {
            withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.softPttButtonReleased()
            }
        }

        suspend fun intercomMute(): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.intercomMute()
            }
        }

        suspend fun intercomUnmute(): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.intercomUnmute()
            }
        }

        suspend fun startBroadcastAlert(messageId: String, messageContent: String): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.startBroadcastAlert(messageId, messageContent)
            }
        }

        suspend fun stopBroadcastAlert(): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.stopBroadcastAlert()
            }
        }

        suspend fun updateUserContext(parentMessageId: String): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.updateUserContext(parentMessageId)
            }
        }

        suspend fun setServiceBootEnabled(isEnabled: Boolean): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.setServiceBootEnabled(isEnabled)
            }
        }

        suspend fun setPlayPausePTTEnabled(isEnabled: Boolean): Boolean {
            return withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.setPlayPausePTTEnabled(isEnabled)
            }
        }

        @Throws(IllegalArgumentException::class, RuntimeException::class)
        suspend fun startLocationTracking(
            awsAccessKey: String,
            awsSecretKey: String,
            awsClientId: String,
            awsRefreshToken: String,
            awsDeviceKey: String,
            deviceId: String,
            targetUrl: String,
            request: LocationRequest
        ) {
            withContext(workerThread.dispatcher) {
                workerThread.connectionsManager.startLocationTracking(
                    awsAccessKey,
                    awsSecretKey,
                    awsClientId,
                    awsRefreshToken,
                    awsDeviceKey,
                    deviceId,
                    targetUrl,
                    request
                )
            }
        }

        /**
         * Fire-and-forget, unlike startLocationTracking; the caller cannot tell when tracking has
         * stopped.
         */
        fun stopLocationTracking() {
            workerThread.handler.post {
                workerThread.connectionsManager.stopLocationTracking()
            }
        }

        fun setOutputAudioDevicesPriority(devices: Array<OutputAudioDevice>) {
            workerThread.handler.post {
                workerThread.connectionsManager.setOutputAudioDevicesPriority(devices)
            }
        }
    }
}
