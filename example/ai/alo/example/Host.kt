package ai.alo.example

import ai.alo.sdk.AudioRoom
import ai.alo.sdk.R
import ai.alo.sdk.Service
import ai.alo.sdk.janus.JanusPeerConnection
import ai.alo.stubs.MdmPolicyService
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.cybemex.basicphone.view.VzwSoftkeyBar
import com.dalvolia.plugin.PushHandlerActivity
import com.galmerio.mdm.IMdmPolicyManager
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginResult
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.time.Duration
import javax.sound.sampled.AudioSystem
import org.webrtc.PeerConnection
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The host's part under Robolectric, and no more: the Cordova app (an activity, CordovaInterfaceImpl,
 * a web view whose PluginManager loads the plugins that res/xml/config.xml names) and the part of
 * the Android system that Robolectric leaves to the caller: creating, starting, binding
 * and destroying the SDK's Service, and moving the clock on.
 */
class Host {
    /** A PluginResult as the JS bridge would receive it. */
    data class Result(val callbackId: String, val status: String, val message: String, val keepCallback: Boolean) {
        override fun toString() = "$callbackId ${status}${if (keepCallback) " (keep)" else ""}: $message"
    }

    val app = RuntimeEnvironment.getApplication()
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
    val cordova = CordovaInterfaceImpl(activity)
    val results = mutableListOf<Result>()
    private var nextCallbackId = 0
    private var startId = 0
    var service: ServiceController<Service>? = null
        private set
    private var bound = false
    private var stopped = false
    private var unbound = false
    /** Robolectric lists each bindService among the started services too; a bind starts nothing. */
    private var boundBefore = emptyList<Any>()

    private val parser = ConfigXmlParser().apply { parse(activity) }
    val webView = object : CordovaWebViewImpl(createEngine(activity, parser.preferences)) {
        override fun sendPluginResult(result: PluginResult, callbackId: String) {
            val status = PluginResult.Status.values()[result.status].name
            synchronized(results) { results += Result(callbackId, status, result.message, result.keepCallback) }
        }
    }

    /** The app's MediaPlayers, and the sources they started playing, in order. */
    val players: MutableList<MediaPlayer> = java.util.Collections.synchronizedList(mutableListOf())
    val playbacks: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** How long a streamed (not the app's own) sound plays; the raw sounds' lengths. */
    var streamMillis = 1000
    private val soundMillis = mutableMapOf<String, Int>()

    /**
     * The device's media player: the app's raw sounds last as long as they are, other
     * sources [streamMillis]; players and starts are logged.
     */
    private fun installMedia() {
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val name = ReflectionHelpers.getField<String>(source, "dataSource")
            ShadowMediaPlayer.MediaInfo(soundMillis[name] ?: streamMillis, 0).apply {
                var started = false // the shadow may run an event twice
                scheduleEventAtOffset(1) { _, _ -> if (!started) playbacks += name; started = true } // 1 ms has played
            }
        }
    }

    /** The user allows (or forbids) the app to draw over other apps, in the screen openOverlayPermission opens. */
    fun allowOverlays(allowed: Boolean = true) = ShadowSettings.setCanDrawOverlays(allowed)

    /** The app's windows drawn over other apps (the alert overlay), as the window manager holds them. */
    val overlays: List<View> get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.toList()

    /** The Galmerio device's "mdm_policy" system service, as the service manager hands it out. */
    val mdmPolicy = MdmPolicyService()

    init {
        // Error reports go to this machine, never to Rollbar's endpoint; nothing listens here
        // unless a run starts a collector and names it.
        if (System.getProperty("ai.alo.sdk.rollbarEndpoint") == null) {
            System.setProperty("ai.alo.sdk.rollbarEndpoint", "http://127.0.0.1:9/api/1/item/")
        }
        webView.init(cordova, parser.pluginEntries, parser.preferences)
        cordova.onCordovaInit(webView.pluginManager)
        createService()
        declareLauncher()
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager::class.java, mdmPolicy)
        registerSoundDurations()
        installMedia()
        DeviceSoundPool.played.clear()
        DeviceMediaRecorder.made.clear()
        DeviceMediaRecorder.busy = false
        DeviceMediaRecorder.noAudio = false
    }

    /** The raw sounds the device's SoundPool has played (resource ids), oldest first. */
    val sounds: List<Int> get() = synchronized(DeviceSoundPool.played) { DeviceSoundPool.played.toList() }

    /**
     * The device's media decoder: MediaMetadataRetriever reports each raw sound's duration. A raw
     * resource opens as the APK file at an offset of its own, which names it.
     */
    private fun registerSoundDurations() {
        DataSource.setFileDescriptorTransform { fd, offset -> if (offset > 0) "apk@$offset" else "$fd$offset" }
        for (field in R.raw::class.java.fields) {
            val id = field.getInt(null)
            val audio = AudioSystem.getAudioInputStream(BufferedInputStream(app.resources.openRawResource(id)))
            val millis = (audio.frameLength * 1000 / audio.format.frameRate).toLong()
            val fd = app.resources.openRawResourceFd(id)
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.fileDescriptor, fd.startOffset, fd.length),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis.toString())
            soundMillis["android.resource://${app.packageName}/$id"] = millis.toInt()
            // AssetFileDescriptor.close needs java.io opened to Robolectric: close the file and its leak guard.
            FileInputStream(fd.fileDescriptor).close()
            ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField(fd.parcelFileDescriptor, "mGuard"), "close")
        }
    }

    /** The Cordova app's manifest names its activity as the launcher (getLaunchIntentForPackage). */
    private fun declareLauncher() {
        val component = ComponentName(app, activity.javaClass)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The user presses a softkey of the phone's bar (VzwSoftkeyBar.LEFT, CENTER, RIGHT). */
    fun pressSoftkey(button: Int) {
        VzwSoftkeyBar.getInstance(activity).pressSoftkey(button)
        pump()
    }

    /** The user taps one of the app's push notifications: the system starts PushHandlerActivity. */
    fun tapNotification(channel: String) {
        val intent = Intent(app, PushHandlerActivity::class.java).putExtra("channel", channel)
        Robolectric.buildActivity(PushHandlerActivity::class.java, intent).create()
        pump()
    }

    /**
     * The user presses a key of the headset (play/pause by default): the system's media session
     * service hands it, down then up, to the app's media session if that is active.
     */
    fun pressMediaKey(session: MediaSession, keyCode: Int = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
        if (!session.isActive) return
        val sender = MediaSessionManager.RemoteUserInfo("android", Process.myPid(), Process.SYSTEM_UID)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))
            ReflectionHelpers.callInstanceMethod<Unit>(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo::class.java, sender), ClassParameter.from(Intent::class.java, intent))
        }
        pump()
    }

    /** Moves the app's process to the foreground or the background, as ActivityManager reports it. */
    fun setForeground(foreground: Boolean) {
        val info = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
        info.importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    fun plugin(service: String): CordovaPlugin = webView.pluginManager.getPlugin(service)

    /** Calls an action the way cordova.exec does, and returns its callback id. */
    fun exec(service: String, action: String, args: String): String {
        val callbackId = "$service${++nextCallbackId}"
        webView.pluginManager.exec(service, action, callbackId, args)
        pump()
        return callbackId
    }

    fun resultsOf(callbackId: String) = synchronized(results) { results.filter { it.callbackId == callbackId } }

    /** The system's part: the SDK's Service is created ahead, so its binder can be handed to bindService. */
    private fun createService() {
        val controller = Robolectric.buildService(Service::class.java).create()
        val binder = controller.get().onBind(Intent(app, Service::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Service::class.java), binder)
        service = controller
        stopped = false
        unbound = false
    }

    /** Delivers started and stopped services, then runs what is due on the main looper. */
    fun pump(advanceMillis: Long = 0) {
        val shadowApp = shadowOf(app)
        val binds = shadowApp.boundServiceConnections.count { it !in boundBefore }
        boundBefore = shadowApp.boundServiceConnections.toList()
        val starts = generateSequence { shadowApp.nextStartedService }.toList()
            .filter { it.component?.className == Service::class.java.name }
        for (intent in starts.dropLast(binds)) {
            service!!.withIntent(intent).startCommand(0, ++startId)
        }
        // The system calls onUnbind when the last client unbinds, and onRebind when one binds again.
        val isBound = shadowApp.boundServiceConnections.isNotEmpty()
        if (isBound != bound) {
            val intent = Intent(app, Service::class.java)
            if (!isBound) service!!.get().onUnbind(intent) else if (unbound) service!!.get().onRebind(intent)
            unbound = unbound || !isBound
            bound = isBound
        }
        // A stopped service (stopService or stopSelf) is destroyed once no client is bound.
        if (shadowApp.nextStoppedService != null) stopped = true
        if ((stopped || shadowOf(service!!.get()).isStoppedBySelf) && !bound) {
            service?.destroy()
            createService()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMillis))
    }

    /** The system's part: the user grants the app these permissions. */
    fun grantPermissions(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The system's part: the device's location [provider] gets a fix, handed to the app's listeners. */
    fun locationFix(latitude: Double, longitude: Double, accuracy: Float = 5f, provider: String = LocationManager.GPS_PROVIDER) {
        val location = Location(provider).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = accuracy
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        pump()
    }

    /** Pumps, with the clock and real time moving on, until the condition holds or time is up. */
    fun waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            pump(20)
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }
}

private fun JanusPeerConnection.member(name: String) =
    JanusPeerConnection::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
/** The mic is on when the room sends an enabled track. */
internal val AudioRoom.micOn get() = peerConnection?.let { pc ->
    (pc.member("peerConnection") as PeerConnection?)?.transceivers?.any { it.sender.track()?.enabled() == true } } == true
/** The room is not heard while its audio device's speaker is muted, or it has no connection. */
internal val AudioRoom.speakerMuted get() =
    peerConnection?.let { (it.member("audioDeviceModule") as JavaAudioDeviceModule?)?.isSpeakerMuted } != false
