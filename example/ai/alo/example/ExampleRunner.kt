package ai.alo.example

import ai.alo.sdk.R
import ai.alo.stubs.Backend
import ai.alo.stubs.StubServers
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import com.cybemex.basicphone.view.VzwSoftkeyBar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Runs one example script (system property example.script; see run-example.sh and examples/)
 * through the Host against the stand-in servers, and prints each line and every PluginResult that
 * comes back. Not a test: its name keeps it out of `mvn test`.
 *
 * Script lines: `<Service> <action> [<JSON args array>]`, executed as cordova.exec would, or a
 * host line: `wait <ms>`, `broadcast <action> [<extras JSON>]`, `softkey <0|1|2>`,
 * `location <lat> <lon>`, `admin <path> [<JSON>]` (POST to the admin hook; GET without JSON),
 * `activity <class> [<extras JSON>]` (the system starting an activity, e.g. on a notification
 * tap), `overlays allow|deny` (the user's overlay permission), `overlay stop` (tapping the alert
 * overlay's Stop). `#` starts a comment; `${name}` is replaced by the values below.
 *
 * Besides PluginResults it prints what the device does: tones, media playbacks started and ended
 * (played out or stopped), the PTT room's mic and speaker and the TTS room's speaker, and the overlay
 * shown or removed.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    private lateinit var host: Host
    private lateinit var stubs: StubServers
    private val calls = mutableMapOf<String, String>()
    private var printed = 0
    private var tones = 0
    private var playbacks = 0
    private val playing = mutableSetOf<MediaPlayer>()
    private val audio = mutableMapOf("PTT room mic" to "off", "PTT room speaker" to "muted", "TTS room speaker" to "muted")
    private var overlay: String? = null

    @Test
    fun run() {
        val script = File(System.getProperty("example.script") ?: error("Set -Dexample.script=<file>"))
        StubServers().use { stubs ->
            this.stubs = stubs
            System.setProperty("ai.alo.sdk.cognitoEndpoint", stubs.cognitoEndpoint)
            val (jwt, refreshToken) = stubs.newUser(USER_ID, DEVICE_ID)
            stubs.backend.setChannel("ops", Backend.Channel("Operations"))
            stubs.backend.setChannel("notes", Backend.Channel("Field notes", type = "store-forward"))
            stubs.backend.seedCognitoRefreshToken(COGNITO_REFRESH_TOKEN, USER_ID)
            val values = mapOf(
                "apiServerUrl" to stubs.apiServerUrl, "tokenServer" to stubs.tokenServer,
                "mqttEndpoint" to stubs.mqttEndpoint, "storeForwardServer" to stubs.storeForwardServer,
                "locationUrl" to stubs.locationTargetUrl, "jwt" to jwt, "refreshToken" to refreshToken,
                "cognitoRefreshToken" to COGNITO_REFRESH_TOKEN, "userId" to USER_ID, "deviceId" to DEVICE_ID,
            )
            host = Host()
            shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
            say("script ${script.path}; servers $stubs")
            for (raw in script.readLines()) {
                if (raw.isBlank() || raw.trim().startsWith("#")) continue
                say("> ${raw.trim()}")
                val line = Regex("""\$\{(\w+)}""").replace(raw.trim()) { values[it.groupValues[1]] ?: it.value }
                val (word, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
                if (word == "wait") {
                    host.waitFor(rest.toLong()) { printNew(); false }
                } else {
                    runLine(word, rest)
                    host.waitFor(SETTLE_MILLIS) { printNew(); false }
                }
                printNew()
            }
        }
    }

    private fun runLine(word: String, rest: String) {
        val (first, tail) = rest.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
        when (word) {
            "broadcast" -> host.app.sendBroadcast(Intent(first).also { putExtras(it, tail) })
            "softkey" -> VzwSoftkeyBar.getInstance(host.activity).pressSoftkey(first.toInt())
            "location" -> {
                val manager = host.app.getSystemService(LocationManager::class.java)
                for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    shadowOf(manager).simulateLocation(Location(provider).apply {
                        latitude = first.toDouble(); longitude = tail.toDouble(); accuracy = 5f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    })
                }
            }
            "admin" -> {
                val request = Request.Builder().url(stubs.adminUrl + first)
                    .apply { if (tail.isNotEmpty()) post(tail.toRequestBody("application/json".toMediaType())) }.build()
                OkHttpClient().newCall(request).execute().use { say("  admin ${it.code}: ${it.body?.string()}") }
            }
            "overlays" -> host.allowOverlays(first == "allow")
            "overlay" -> host.overlays.last().findViewById<Button>(R.id.button_stop).performClick()
            "activity" -> {
                @Suppress("UNCHECKED_CAST")
                val activity = Class.forName(first) as Class<out Activity>
                Robolectric.buildActivity(activity, Intent(host.app, activity).also { putExtras(it, tail) }).create()
            }
            else -> host.exec(word, first, tail.ifEmpty { "[]" }).let { calls[it] = "$word.$first#" + it.takeLastWhile(Char::isDigit) }
        }
    }

    /** JSON strings, numbers and booleans become the Intent's extras. */
    private fun putExtras(intent: Intent, json: String) {
        if (json.isEmpty()) return
        val extras = JSONObject(json)
        for (key in extras.keys()) {
            when (val value = extras.get(key)) {
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Number -> intent.putExtra(key, value.toDouble())
                else -> intent.putExtra(key, value.toString())
            }
        }
    }

    private fun printNew() {
        val new = synchronized(host.results) { host.results.drop(printed).also { printed += it.size } }
        for (r in new) {
            say("  <- ${calls[r.callbackId] ?: r.callbackId} ${r.status}${if (r.keepCallback) " (keep)" else ""}: ${r.message}")
        }
        printDevice()
    }

    /** What the user would hear and see since the last call: tones, playbacks, rooms, overlay. */
    private fun printDevice() {
        val name = { id: Int -> host.app.resources.getResourceEntryName(id) }
        val source = { url: String -> if (url.startsWith("android.resource:")) name(url.substringAfterLast('/').toInt()) else url.substringBefore('?') }
        host.sounds.drop(tones).forEach { tones++; say("  tone ${name(it)}") }
        host.playbacks.toList().drop(playbacks).forEach { playbacks++; say("  playback ${source(it)}") }
        for (player in host.players.toList()) {
            val state = shadowOf(player).state
            if (state == ShadowMediaPlayer.State.STARTED) playing += player
            else if (playing.remove(player)) say("  playback ended ${source(ReflectionHelpers.getField(shadowOf(player).dataSource, "dataSource"))}")
        }
        val cm = runCatching { host.service!!.get().workerThread.connectionsManager }.getOrNull()
        // Read while the worker thread may be tearing a room down: a failed read waits for the next.
        for ((room, state) in runCatching { listOf(
            "PTT room mic" to if (cm?.audioRoom?.micOn == true) "on" else "off",
            "PTT room speaker" to if (cm?.audioRoom?.speakerMuted == false) "unmuted" else "muted",
            "TTS room speaker" to if (cm?.ttsAudioRoom?.speakerMuted == false) "unmuted" else "muted",
        ) }.getOrDefault(emptyList())) {
            if (audio.put(room, state) != state) say("  $room $state")
        }
        val text = host.overlays.lastOrNull()?.findViewById<TextView>(R.id.alert_text)?.text?.toString()
        if (text != overlay) say(if (text == null) "  overlay removed" else "  overlay shown: \"$text\"")
        overlay = text
    }

    private fun say(text: String) = println("[example] $text")

    private companion object {
        const val USER_ID = "u-alice"
        const val DEVICE_ID = "device-1"
        const val COGNITO_REFRESH_TOKEN = "cognito-rt-alice"
        const val SETTLE_MILLIS = 500L
    }
}
