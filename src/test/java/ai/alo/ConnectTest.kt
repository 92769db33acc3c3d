/*
 * Tests connecting and disconnecting through a Session against stub servers, plus direct checks of
 * InServiceTracker and JanusPeerConnection. State events arrive as strings through callbacks
 * registered with exec. Each test polls host.waitFor until the events, stub rooms, mutex clients
 * or token refresh counter match. The paths covered are joining both rooms, switching channel,
 * refused arguments, a token refresh after a refused fetch, a disconnect with no out-of-service
 * reports, and refresh coroutines resumed on other threads.
 */
package ai.alo

import ai.alo.sdk.AudioUsage
import ai.alo.sdk.InServiceTracker
import ai.alo.sdk.InternalConnectArguments
import ai.alo.sdk.MediaServerConnectionState
import ai.alo.sdk.PttMutexState
import ai.alo.sdk.RoomState
import ai.alo.sdk.TTSNotifications
import ai.alo.sdk.WebRTCOptions
import ai.alo.sdk.authentication.Authenticator
import ai.alo.sdk.authentication.RefreshTokenRequestData
import ai.alo.sdk.janus.JanusPeerConnection
import ai.alo.sdk.settings.PersistentSettings
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * The two rooms attach in either order, so tests compare the last two room events as a set.
     */
    private val roomsAttached = setOf("""{"roomState":2,"ttsRoom":false}""", """{"roomState":2,"ttsRoom":true}""")

    @Test
    fun attachThenConnectJoinsBothRoomsWithPresenceMutexAndForeground() = Session().use { s ->
        val connection = s.exec("stateChangedCallback")
        val rooms = s.exec("roomStateChangedCallback")
        val presence = s.exec("presenceStateChangedCallback")
        val mutex = s.exec("pttMutexStateChangedCallback")
        val attach = s.exec("attach")
        assertTrue(s.host.waitFor { s.host.resultsOf(attach).isNotEmpty() && s.events(connection).isNotEmpty() })
        assertEquals("OK", s.host.resultsOf(attach).single().status)
        // Before connect, the only connection event is 0.
        assertEquals(listOf("0"), s.events(connection))
        val connect = s.connect()
        assertTrue(s.host.waitFor {
            // Connection, presence and mutex must each reach 2, and both rooms must be attached.
            s.events(connection).last() == "2" && s.events(rooms).takeLast(2).toSet() == roomsAttached &&
                s.events(presence).last() == "2" && s.events(mutex).last() == "2"
        })
        assertEquals("OK", s.host.resultsOf(connect).single().status)
        // For channel ops, the stub holds the rooms en.ops and tts.en.ops.
        assertEquals(setOf("en.ops", "tts.en.ops"), s.servers.janus.rooms().keys)
        assertNotNull(shadowOf(s.host.service!!.get()).lastForegroundNotification)
    }

    @Test
    fun connectToAnotherChannelMovesBothRooms() = Session().use { s ->
        val rooms = s.exec("roomStateChangedCallback")
        s.connect()
        assertTrue(s.host.waitFor { s.events(rooms).takeLast(2).toSet() == roomsAttached })
        // The new channel must exist on the stub backend before connect can fetch it.
        s.servers.backend.setChannel("ops2", ai.alo.stubs.Backend.Channel("Ops 2"))
        s.connect(s.connectArgs("channelId" to "ops2"))
        assertTrue(s.host.waitFor {
            // Both rooms move: one participant in each new room, none left in the old ones, and
            // the mutex server holds only the new channel.
            s.servers.janus.participants("en.ops2").size == 1 && s.servers.janus.participants("tts.en.ops2").size == 1 &&
                s.servers.janus.participants("en.ops").isEmpty() && s.servers.janus.participants("tts.en.ops").isEmpty() &&
                s.servers.mutex.clients().keys == setOf("ops2")
        })
    }

    @Test
    fun connectWithAnEmptyUserIdIsRefused() = Session().use { s ->
        val connect = s.connect(s.connectArgs("userId" to ""))
        assertTrue(s.host.waitFor { s.host.resultsOf(connect).isNotEmpty() })
        assertEquals("\"Some connect argument is invalid\"", s.host.resultsOf(connect).single().message)
    }

    @Test
    fun nullTokensAndTokenServerAreEmptyNotTheTextNull() = Session().use { s ->
        val refused = s.connect(s.connectArgs("jwtAccessToken" to org.json.JSONObject.NULL))
        assertTrue(s.host.waitFor { s.host.resultsOf(refused).isNotEmpty() })
        assertEquals("\"Some connect argument is invalid\"", s.host.resultsOf(refused).single().message)
        // A null refresh token and a null token server are stored as empty strings;
        // lastTokenServer turns non-null once the settings are saved.
        s.connect(s.connectArgs("refreshToken" to org.json.JSONObject.NULL, "tokenServer" to org.json.JSONObject.NULL))
        assertTrue(s.host.waitFor { PersistentSettings(s.host.app).lastTokenServer != null })
        assertEquals("", PersistentSettings(s.host.app).lastTokenServer)
        assertEquals("", Authenticator.currentRefreshToken)
    }

    @Test
    fun disconnectLeavesTheServersAndStopClearsTheSavedSettings() = Session().use { s ->
        val connection = s.exec("stateChangedCallback")
        s.connect()
        assertTrue(s.host.waitFor { s.events(connection).lastOrNull() == "2" })
        // Connect saves the user id; stop with true clears it further down.
        assertEquals("u1", PersistentSettings(s.host.app).lastUserId)
        s.exec("disconnect")
        assertTrue(s.host.waitFor { s.events(connection).last() == "0" && s.servers.janus.participants("en.ops").isEmpty() })
        // The channel is not fetched and joined again.
        assertFalse(s.host.waitFor(3000) { s.events(connection).last() != "0" })
        s.exec("stop", true)
        assertTrue(s.host.waitFor { PersistentSettings(s.host.app).lastUserId == null })
    }

    @Test
    fun aRefusedFetchRefreshesTheJwtAndTheRetrySucceeds() = Session().use { s ->
        val connection = s.exec("stateChangedCallback")
        s.connect(s.connectArgs("jwtAccessToken" to "expired"))
        // Waits until the expired token is in use before making it look stale.
        assertTrue(s.host.waitFor { Authenticator.currentJwtToken == "expired" })
        // The token was handed over more than the refresh window ago.
        Authenticator.lastJwtTokenRetrieved = 0
        // Exactly one refresh is needed before the connection reaches 2 with a new token.
        assertTrue(s.host.waitFor { s.events(connection).lastOrNull() == "2" })
        assertEquals(1, s.servers.tokens.refreshes.get())
        assertTrue(Authenticator.currentJwtToken != "expired")
    }

    @Test
    fun aDisconnectIsExpectedAndNotReportedOutOfService() = Session().use { s ->
        val rooms = s.exec("roomStateChangedCallback")
        val attach = s.exec("attach")
        assertTrue(s.host.waitFor { s.host.resultsOf(attach).isNotEmpty() })
        val reports = CopyOnWriteArrayList<Boolean>()
        // Replaces the tracker on the running service to record each report; a user's disconnect
        // must produce none.
        s.host.service!!.get().workerThread.connectionsManager.inService = InServiceTracker { reports += it }
        s.connect()
        assertTrue(s.host.waitFor { s.events(rooms).takeLast(2).toSet() == roomsAttached })
        s.exec("disconnect")
        assertTrue(s.host.waitFor { s.events(rooms).takeLast(2).all { it.contains("\"roomState\":0") } })
        assertEquals(emptyList<Boolean>(), reports)
    }

    @Test
    fun withoutAPttRoomTheOtherServicesComeBackInService() {
        val reports = mutableListOf<Boolean>()
        val tracker = InServiceTracker { reports += it }
        tracker.connectArgumentsChanging(null, InternalConnectArguments("d1", "u1", "User One", TTSNotifications.All, "api",
            "jwt", "mutex", "janus", listOf(), "en-US", "ops", false, "tts.en.ops", "", null, false, false, null, "t1", false))
        tracker.connectionStateChanged(MediaServerConnectionState.Connected)
        tracker.ttsRoomStateChanged(RoomState.Attached)
        tracker.pttMutexStateChanged(PttMutexState.Available)
        // With no PTT room, losing and regaining the connection reports false, then true.
        tracker.connectionStateChanged(MediaServerConnectionState.Disconnected)
        tracker.connectionStateChanged(MediaServerConnectionState.Connected)
        assertEquals(listOf(false, true), reports)
    }

    @Test
    fun setRemoteDescriptionBeforePrepareFails() {
        val pc = JanusPeerConnection("Audio Room", listOf(), AudioUsage.VoiceCommunication, WebRTCOptions(),
            RuntimeEnvironment.getApplication(), Handler(Looper.getMainLooper()), { _, _ -> }, { _, _ -> })
        var result: Result<Unit>? = null
        // startCoroutine runs on this thread up to its first suspension; the assert relies on
        // setRemoteDescription failing before then, so that result is already set.
        suspend { pc.setRemoteDescription("v=0") }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        assertTrue(result?.isFailure == true)
    }

    @Test
    fun aRefreshResumedOnAnotherThreadReturnsAndTheNextOneToo() = Session().use { s ->
        val connection = s.exec("stateChangedCallback")
        s.connect()
        assertTrue(s.host.waitFor { s.events(connection).lastOrNull() == "2" })
        // A caller whose coroutine goes on, after each suspension, on a thread of its own.
        val threads = Executor { Thread(it).start() }.asCoroutineDispatcher()
        repeat(2) {
            // Each round makes the token stale, so each call refreshes; two refreshes must reach
            // the server.
            Authenticator.lastJwtTokenRetrieved = 0
            // runBlocking returns a token only if the refresh resumes correctly after its
            // coroutine has moved to a new thread.
            assertNotNull(runBlocking(threads) { Authenticator.getNewJwtToken(RefreshTokenRequestData("u1", "d1")) })
        }
        assertEquals(2, s.servers.tokens.refreshes.get())
    }

    @Test
    fun webRtcOptionsReachThePeerConnection() = Session().use { s ->
        val rooms = s.exec("roomStateChangedCallback")
        s.connect()
        assertTrue(s.host.waitFor { s.events(rooms).takeLast(2).toSet() == roomsAttached })
        s.exec("setOptions", org.json.JSONObject("""{"webRTCOptions":{"echoCancellation":false}}"""))
        val room = s.host.service!!.get().workerThread.connectionsManager.audioRoom
        // After the options change, the audio room's peer connection must carry echoCancellation
        // false and WebRTC must be up.
        assertTrue(s.host.waitFor { room.peerConnection?.webRTCOptions?.echoCancellation == false && room.webRtcUp })
    }
}
