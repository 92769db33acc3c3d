/*
 * Covers live push-to-talk against the stub mutex and Janus servers. joined() registers the mutex,
 * room-mute and room-state callbacks and connects. It waits until both the PTT and TTS rooms
 * report roomState 2 and the mutex reports "2" or "5", then takes the ConnectionsManager from the
 * service's worker thread. talking() and silent() check three sides together: the mutex floor, the
 * local mic flag and u1's mute flag in the Janus participant list. Presses come from soft buttons
 * through exec, from broadcasts through send, or from media keys on the manager's MediaSession.
 * OtherUser acts as a second Janus client.
 */
package ai.alo

import ai.alo.example.micOn
import ai.alo.example.speakerMuted
import ai.alo.sdk.AudioRoom
import ai.alo.sdk.ConnectionsManager
import ai.alo.sdk.R
import ai.alo.sdk.samsung.SamsungSupport
import ai.alo.stubs.Backend
import ai.alo.stubs.jsonOf
import ai.alo.stubs.long
import ai.alo.stubs.obj
import ai.alo.stubs.parseObject
import ai.alo.stubs.str
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.view.KeyEvent
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    /**
     * The two room-state events for the PTT and TTS rooms, kept as a set because their order is
     * not fixed.
     */
    private val attached = setOf("""{"roomState":2,"ttsRoom":false}""", """{"roomState":2,"ttsRoom":true}""")
    /**
     * These three are set by joined(), so any test that reads cm, mutex or roomMute calls joined()
     * first.
     */
    private lateinit var cm: ConnectionsManager
    private lateinit var mutex: String
    private lateinit var roomMute: String

    /** Connects and waits until both rooms are up and the mutex is connected; gives the PTT room. */
    private fun Session.joined(): AudioRoom {
        // Registered before connect so the first events of each callback are captured.
        mutex = exec("pttMutexStateChangedCallback")
        roomMute = exec("roomMuteChangedCallback")
        val rooms = exec("roomStateChangedCallback")
        connect()
        // takeLast(2) as a set accepts either room order. Mutex "5" covers a floor another user
        // already holds at join time.
        assertTrue(host.waitFor { events(rooms).takeLast(2).toSet() == attached && events(mutex).lastOrNull() in setOf("2", "5") })
        cm = host.service!!.get().workerThread.connectionsManager
        return cm.audioRoom
    }

    /**
     * Waits for a result, then requires exactly one; a second result fails single().
     */
    private fun Session.result(callbackId: String): String? {
        assertTrue(host.waitFor { host.resultsOf(callbackId).isNotEmpty() })
        return host.resultsOf(callbackId).single().message
    }

    /**
     * Talking means u1 holds the "ops" floor, the local mic is on and u1 is unmuted in the Janus
     * room "en.ops".
     */
    private fun Session.talking(room: AudioRoom) = servers.mutex.floors()["ops"] == "u1" && room.micOn &&
        !servers.janus.participants("en.ops").single { it.display == "u1" }.muted

    /**
     * Silent means no floor is held on any channel, the mic is off and u1 is muted in Janus.
     */
    private fun Session.silent(room: AudioRoom) = servers.mutex.floors().isEmpty() && !room.micOn &&
        servers.janus.participants("en.ops").single { it.display == "u1" }.muted

    private fun Session.send(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(action)
        // Extras are either Ints, such as the hard-key code and report type, or KeyEvents. Any
        // other value fails the cast.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as KeyEvent) }
        host.app.sendBroadcast(intent)
    }

    /**
     * Unwraps to the framework MediaSession so tests can read isActive and hand it to
     * pressMediaKey.
     */
    private val ConnectionsManager.mediaSession get() = keysEventsHandler.mediaSession.mediaSession as MediaSession

    @Test
    fun softPressTakesTheFloorAndOpensTheMicAfterTheStartTone() = Session().use { s ->
        val room = s.joined()
        assertEquals("1", s.result(s.exec("softPttButtonPressed")))
        assertTrue(s.host.waitFor { s.talking(room) })
        assertEquals(listOf(R.raw.chirp), s.host.sounds)
        // The only sound is the start tone, and room mute went from "true" at join to "false" once
        // the mic opened.
        assertEquals(listOf("true", "false"), s.events(roomMute))
        s.result(s.exec("softPttButtonReleased"))
        // The release returns to silent with off_beep as the last sound, and adds a third mute
        // event, "true".
        assertTrue(s.host.waitFor { s.silent(room) && s.host.sounds.lastOrNull() == R.raw.off_beep })
        assertEquals(listOf("true", "false", "true"), s.events(roomMute))
    }

    @Test
    fun aPressFailsWithATone_whileAnotherHoldsTheFloor_beforeTheRoomIsUp_orOffIntercom() = Session().use { s ->
        s.connect()
        // A press made before the rooms are up answers "0" and plays only the failure tone.
        assertEquals("0", s.result(s.exec("softPttButtonPressed")))
        assertTrue(s.host.waitFor { s.host.sounds == listOf(R.raw.ptt_failed) })
        // Releases the failed press before joining and pressing again.
        s.exec("softPttButtonReleased")
        val room = s.joined()
        // The floor goes to "admin", so the mutex reports "5".
        s.servers.mutex.takeFloor("ops")
        assertTrue(s.host.waitFor { s.events(mutex).last() == "5" })
        assertEquals("0", s.result(s.exec("softPttButtonPressed")))
        assertTrue(s.host.waitFor { s.host.sounds.lastOrNull() == R.raw.ptt_failed && !room.micOn })
        // The refused press leaves the floor with "admin", the participant muted and room mute at
        // "true".
        assertEquals("admin", s.servers.mutex.floors()["ops"])
        assertTrue(s.servers.janus.participants("en.ops").single().muted)
        assertEquals("true", s.events(roomMute).last())
        // The channel is not an intercom, so intercomUnmute answers "0".
        assertEquals("0", s.result(s.exec("intercomUnmute")))
    }

    @Test
    fun hardwareKeysOfEachMakerTalkUntilReleased() = Session().use { s ->
        val room = s.joined()
        val galmerio = "com.galmerio.android.intent.action.PTT_BUTTON"
        val knox = SamsungSupport.KNOX_HARD_KEY_REPORT_ACTION
        val code = SamsungSupport.KNOX_KEY_CODE_EXTRA
        val type = SamsungSupport.KNOX_KEY_REPORT_TYPE_EXTRA
        // A hard-key press with code 1016 is sent and never released. Each pair below must still
        // start and end talk by itself.
        s.send(knox, code to 1016, type to 1)
        // Each pair is one down and one up: the generic PTT intents, a KeyEvent with key code 286,
        // a second vendor's intents, and hard-key reports of type 1 then 2 for code 1015.
        listOf(
            { s.send("android.intent.action.PTT.down") } to { s.send("android.intent.action.PTT.up") },
            { s.send(galmerio, Intent.EXTRA_KEY_EVENT to KeyEvent(KeyEvent.ACTION_DOWN, 286)) } to
                { s.send(galmerio, Intent.EXTRA_KEY_EVENT to KeyEvent(KeyEvent.ACTION_UP, 286)) },
            { s.send("com.sonim.intent.action.PTT_KEY_DOWN") } to { s.send("com.sonim.intent.action.PTT_KEY_UP") },
            { s.send(knox, code to 1015, type to 1) } to { s.send(knox, code to 1015, type to 2) },
        ).forEach { (down, up) ->
            down()
            assertTrue(s.host.waitFor { s.talking(room) })
            up()
            assertTrue(s.host.waitFor { s.silent(room) })
        }
    }

    @Test
    fun talkLastsUntilEveryPressedKeyIsReleased() = Session().use { s ->
        val room = s.joined()
        s.send("android.intent.action.PTT.down")
        assertTrue(s.host.waitFor { s.talking(room) })
        // A soft press while a hardware key already talks answers "0".
        assertEquals("0", s.result(s.exec("softPttButtonPressed")))
        s.send("com.sonim.intent.action.PTT_KEY_DOWN")
        s.send("android.intent.action.PTT.up")
        s.result(s.exec("softPttButtonReleased"))
        // Two keys were released but one hardware key is still down, so talk never stops during
        // the 500 ms.
        assertFalse(s.host.waitFor(500) { !s.talking(room) })
        s.send("com.sonim.intent.action.PTT_KEY_UP")
        assertTrue(s.host.waitFor { s.silent(room) })
    }

    @Test
    fun aReleaseWhileStartingEndsTheTalkWithAFailureTone() = Session().use { s ->
        val room = s.joined()
        val worker = CountDownLatch(1)
        // Blocks the worker thread so the press and the release are both queued before either
        // runs. The release then ends the start with a failure, and the mutex is back at "2".
        s.host.service!!.get().workerThread.handler.post { worker.await() }
        val press = s.exec("softPttButtonPressed")
        s.exec("softPttButtonReleased")
        worker.countDown()
        assertEquals("0", s.result(press))
        assertTrue(s.host.waitFor { s.silent(room) && s.host.sounds.lastOrNull() == R.raw.ptt_failed })
        assertEquals("2", s.events(mutex).last())
    }

    @Test
    fun theMutexStateFollowsEachReply() = Session().use { s ->
        s.servers.mutex.takeFloor("ops")
        s.joined()
        // Collapses repeated equal mutex events, so the same state reported twice in a row counts
        // once.
        val seen = { s.events(mutex).fold(listOf<String?>()) { states, e -> if (states.lastOrNull() == e) states else states + e } }
        assertTrue(s.host.waitFor { seen().last() == "5" })
        s.servers.mutex.releaseFloor("ops")
        assertTrue(s.host.waitFor { seen().last() == "2" })
        // Marks the point after the floor came back. The press then adds "3" and "4", and the
        // release adds "2".
        val before = seen().size
        s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { seen().last() == "4" })
        s.exec("softPttButtonReleased")
        assertTrue(s.host.waitFor { seen().last() == "2" })
        assertEquals(listOf("3", "4", "2"), seen().drop(before))
    }

    @Test
    fun theHeadsetKeyTogglesTalkWithAHeadsetAsOutput() = Session().use { s ->
        val room = s.joined()
        assertEquals("1", s.result(s.exec("setPlayPausePTTEnabled", true)))
        // Enabling the headset key answers "1", but the media session stays inactive until a
        // headset plug broadcast with state 1 arrives.
        assertFalse(cm.mediaSession.isActive)
        s.host.app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertTrue(s.host.waitFor { cm.mediaSession.isActive })
        // Each media-key press toggles talk: the first one starts it and the second ends it.
        s.host.pressMediaKey(cm.mediaSession)
        assertTrue(s.host.waitFor { s.talking(room) })
        s.host.pressMediaKey(cm.mediaSession)
        assertTrue(s.host.waitFor { s.silent(room) })
        // Turning off enablePttWithHeadset deactivates the media session again.
        s.exec("setOptions", org.json.JSONObject("""{"enablePttWithHeadset":false}"""))
        assertTrue(s.host.waitFor { !cm.mediaSession.isActive })
    }

    @Test
    fun aHeadsetPressWithin3sOfAFailureFailsAgain() = Session().use { s ->
        val room = s.joined()
        s.exec("setPlayPausePTTEnabled", true)
        s.host.app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertTrue(s.host.waitFor { cm.mediaSession.isActive })
        // With the floor held by another user, the first headset press fails.
        s.servers.mutex.takeFloor("ops")
        assertTrue(s.host.waitFor { s.events(mutex).last() == "5" })
        s.host.pressMediaKey(cm.mediaSession)
        assertTrue(s.host.waitFor { s.host.sounds.lastOrNull() == R.raw.ptt_failed })
        s.servers.mutex.releaseFloor("ops")
        assertTrue(s.host.waitFor { s.events(mutex).last() == "2" })
        // The floor is free again, but this press comes within 3 s of the failure, so it fails too
        // and the participant stays muted.
        s.host.pressMediaKey(cm.mediaSession)
        assertTrue(s.host.waitFor { s.host.sounds.count { it == R.raw.ptt_failed } == 2 })
        assertTrue(s.servers.janus.participants("en.ops").single().muted)
        // Waiting 3.1 s clears the window after the last failure, so the next press talks.
        Thread.sleep(3_100)
        s.host.pressMediaKey(cm.mediaSession)
        assertTrue(s.host.waitFor { s.talking(room) })
    }

    @Test
    fun intercomOpensTheMicWithoutTheFloor() = Session(channel = Backend.Channel("Ops", isIntercom = true)).use { s ->
        val room = s.joined()
        // On an intercom channel, intercomUnmute answers "1" and opens the mic with the mic_on
        // tone, and no floor is taken.
        assertEquals("1", s.result(s.exec("intercomUnmute")))
        assertTrue(s.host.waitFor { room.micOn })
        assertEquals(listOf(R.raw.mic_on), s.host.sounds)
        assertTrue(s.servers.mutex.floors().isEmpty())
        assertEquals("1", s.result(s.exec("intercomMute")))
        assertTrue(s.host.waitFor { !room.micOn && s.host.sounds.lastOrNull() == R.raw.mic_off })
        // A hardware key toggles on release.
        s.send("android.intent.action.PTT.down")
        s.send("android.intent.action.PTT.up")
        assertTrue(s.host.waitFor { room.micOn })
    }

    /** Another user's Janus client, joined to [room]; [message] sends an audiobridge request. */
    private class OtherUser(url: String, room: String) : AutoCloseable {
        /**
         * Keeps only replies that carry a transaction and are not "ack", so the next reply taken
         * is the real answer. request() relies on that order rather than matching transaction ids.
         */
        private val replies = LinkedBlockingQueue<JsonObject>()
        private val ws = OkHttpClient().newWebSocket(Request.Builder().url(url).header("Sec-WebSocket-Protocol", "janus-protocol").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    parseObject(text)?.takeIf { it.str("transaction") != null && it.str("janus") != "ack" }?.let(replies::put)
                }
            })
        private fun request(vararg fields: Pair<String, Any?>): JsonObject {
            ws.send(jsonOf(*fields, "transaction" to UUID.randomUUID().toString()).toString())
            // Throws if no reply arrives within 10 s.
            return replies.poll(10, TimeUnit.SECONDS)!!
        }
        /**
         * Properties initialise in declaration order, so ws exists before these requests. The
         * session and handle ids come from each reply's data.id, and init then joins the room as
         * u2.
         */
        private val session = request("janus" to "create").obj("data")!!.long("id")
        private val handle = request("janus" to "attach", "session_id" to session, "plugin" to "janus.plugin.ptt-audiobridge").obj("data")!!.long("id")
        init { message("request" to "join", "room" to room, "display" to "u2") }
        fun message(vararg body: Pair<String, Any?>) = request("janus" to "message", "session_id" to session, "handle_id" to handle, "body" to mapOf(*body))
        /**
         * let {} turns the Boolean returned by WebSocket.close into Unit, matching
         * AutoCloseable.close.
         */
        override fun close() = ws.close(1000, null).let {}
    }

    @Test
    fun theRoomIsHeardWhileTheFloorIsHeldOrAnotherTalks_theTtsRoomDuringAnnouncements() = Session().use { s ->
        val room = s.joined()
        val tts = cm.ttsAudioRoom
        // Both speakers are muted while nobody holds the floor or talks.
        assertTrue(room.speakerMuted && tts.speakerMuted)
        s.servers.mutex.takeFloor("ops")
        // A floor held by another user unmutes the PTT room's speaker.
        assertTrue(s.host.waitFor { !room.speakerMuted })
        s.servers.mutex.releaseFloor("ops")
        assertTrue(s.host.waitFor { room.speakerMuted })
        OtherUser(s.servers.janus.url, "en.ops").use { u2 ->
            for ((request, muted) in listOf("self-unmute" to false, "self-mute" to true, "self-unmute" to false, "leave" to true)) {
                u2.message("request" to request)
                // The request name is the assertion message, so a failure shows which step broke.
                assertTrue(request, s.host.waitFor { room.speakerMuted == muted })
            }
        }
        // An announcement in "tts.en.ops" unmutes only the TTS room's speaker.
        val announcement = s.servers.janus.startAnnouncement("tts.en.ops")
        assertTrue(s.host.waitFor { !tts.speakerMuted })
        assertTrue(room.speakerMuted)
        s.servers.janus.stopAnnouncement("tts.en.ops", announcement)
        assertTrue(s.host.waitFor { tts.speakerMuted })
    }

    @Test
    fun theReplyContextReachesTheMutexAndTheSelfUnmute() = Session().use { s ->
        s.joined()
        assertEquals("1", s.result(s.exec("updateUserContext", "m-42")))
        // The context reaches the mutex server as parentId "m-42" under u1 for "ops".
        assertTrue(s.host.waitFor { s.servers.mutex.contexts("ops")["u1"]?.str("parentId") == "m-42" })
        assertEquals("1", s.result(s.exec("softPttButtonPressed")))
        // On the next press, u1's Janus opaque JSON carries the same parentId and the "en-US" tag
        // from connectArgs.
        val opaque = parseObject(s.servers.janus.participants("en.ops").single().opaque!!)!!
        assertEquals("m-42", opaque.str("parentId"))
        assertEquals("en-US", opaque.str("bcp47LanguageTag"))
    }
}
