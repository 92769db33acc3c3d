/*
 * Exercises store-forward push-to-talk through Session's host and stub servers. join() connects
 * with isStoreForward and waits for state "0" and the MQTT subscription to the channel's
 * storeforward topic. Messages then arrive either as another member's upload (uploadAs) or as a
 * TTS post to the admin hook (tts), and playback order is read from host.playbacks. Recorder
 * behaviour is steered through the process-wide DeviceMediaRecorder flags, and AudioUploader is
 * also driven directly. The state callback moves through "2", "0" and "1" as the app connects,
 * idles and records.
 */
package ai.alo

import ai.alo.example.DeviceMediaRecorder
import ai.alo.sdk.R
import ai.alo.sdk.audio.AudioUploader
import ai.alo.stubs.Backend
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StoreForwardTest {
    /**
     * The "sf" channel is created with the store-forward type, and join's default channel id is
     * the same "sf".
     */
    private fun session() = Session("sf", Backend.Channel("Store", type = "store-forward"))

    /** Connects to the store-forward channel and waits until its messages are subscribed to. */
    private fun Session.join(channelId: String = "sf", vararg overrides: Pair<String, Any?>): String {
        // Registered before connect so the first state, "2", is recorded too.
        val states = exec("storeForwardStateChangedCallback")
        connect(connectArgs("channelId" to channelId, "isStoreForward" to true, "storeForwardServer" to servers.storeForwardServer, *overrides))
        assertTrue(host.waitFor {
            // The subscription key is the presence client id "c1" with "-storeforward" appended,
            // and it must list exactly this channel's topic.
            events(states).lastOrNull() == "0" && servers.mqtt.subscriptions()["c1-storeforward"] == listOf("channels/$channelId/storeforward")
        })
        return states
    }

    /** Another member's app uploads a recording to the channel; returns its URL. */
    private fun Session.uploadAs(userId: String): String {
        val http = OkHttpClient()
        // A freshly made user asks for a signed URL, passing this channel and language "en" in
        // headers, and then PUTs 100 bytes to it. The same URL is what playback later records,
        // which is why it is returned.
        val signed = http.newCall(Request.Builder().url("${servers.storeForwardServer}/upload_signed_url")
            .header("Authorization", "Bearer " + servers.newUser(userId).first).header("x-alo-channel-id", channelId)
            .header("x-alo-language-code", "en").post("""{"fileName":"$userId.m4a"}""".toRequestBody()).build())
            .execute().use { JSONObject(it.body!!.string()).getString("signed_url") }
        http.newCall(Request.Builder().url(signed).put(ByteArray(100).toRequestBody()).build()).execute().close()
        return signed
    }

    private fun Session.tts(vararg fields: Pair<String, Any?>): String {
        // Hosts 100 bytes and announces them as TTS. The fields come last in mapOf, so a later
        // duplicate key such as "languageCode" replaces the default "en".
        val url = servers.storeForward.host(ByteArray(100), "tts.wav")
        admin("/storeforward/tts", "channelId" to channelId, "languageCode" to "en", "signedUrl" to url, *fields)
        return url
    }

    /**
     * Takes a copy, so a later playback cannot change a list already compared.
     */
    private fun Session.played() = host.playbacks.toList()

    @Test
    fun pressRecordsAfterTheStartToneAndReleaseUploads() = session().use { s ->
        val states = s.join()
        val press = s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { s.events(states).last() == "1" })
        assertEquals("1", s.host.resultsOf(press).single().message)
        // The press answers "1" only after the state reaches "1", and the chirp start tone has
        // played.
        assertTrue(R.raw.chirp in s.host.sounds)
        s.exec("softPttButtonReleased")
        assertTrue(s.host.waitFor { s.servers.mqtt.published.any { it.topic == "channels/sf/storeforward" } })
        // The full sequence: "2" on connect, "0" once joined, "1" while recording, then "0" after
        // the release.
        assertEquals(listOf("2", "0", "1", "0"), s.events(states))
        val upload = s.servers.storeForward.uploads.single()
        // The upload carries the channel, the user, language "en" and a 2000-byte body.
        assertEquals(listOf("sf", "u1", "en", 2000), listOf(upload.channelId, upload.userId, upload.languageCode, upload.bytes!!.size))
        // The recording comes back to its own author, who skips it.
        val tts = s.tts()
        // The result is not asserted here, so if it times out the next line reports the actual
        // list.
        s.host.waitFor { s.played() == listOf((tts)) }
        assertEquals(listOf((tts)), s.played())
    }

    @Test
    fun pressWithoutAStoreForwardServerFails() = session().use { s ->
        val states = s.join(overrides = arrayOf("storeForwardServer" to null))
        val press = s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { s.host.resultsOf(press).isNotEmpty() && R.raw.ptt_failed in s.host.sounds })
        assertEquals("0", s.host.resultsOf(press).single().message)
        // The state never leaves "0" after the join, because the press never started recording.
        assertEquals(listOf("2", "0"), s.events(states))
    }

    @Test
    fun anotherMembersRecordingAndTheTtsPlayInArrivalOrder() = session().use { s ->
        s.join()
        val recording = s.uploadAs("u2")
        val tts = s.tts()
        // The recording was uploaded first, so it plays before the TTS.
        s.host.waitFor { s.played() == listOf((recording), (tts)) }
        assertEquals(listOf((recording), (tts)), s.played())
    }

    @Test
    fun ttsExcludingThisUserForOthersOrInAnotherLanguageIsSkipped() = session().use { s ->
        s.join()
        s.tts("excludeUserId" to "u1")
        s.tts("onlyUserId" to "u2")
        s.tts("languageCode" to "fr")
        // u1 is excluded from the first TTS, not the target of the second, and the third is in
        // "fr" rather than "en". So only this TTS, addressed to u1 in "en", is played.
        val mine = s.tts("onlyUserId" to "u1")
        s.host.waitFor { s.played() == listOf((mine)) }
        assertEquals(listOf((mine)), s.played())
    }

    @Test
    fun ownTalkStopsTheMessagePlayingAndWhatArrivesMeanwhilePlaysAfterInOrder() = session().use { s ->
        s.host.streamMillis = 3000
        val states = s.join()
        val first = s.tts()
        s.host.waitFor { s.played() == listOf(first) }
        s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { s.events(states).last() == "1" })
        // The player whose source is the first message has reached END, so the press stopped it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(s.host.players.single { shadowOf(it).dataSource == DataSource.toDataSource(first) }).state)
        val second = s.tts()
        // While recording, the second message does not start within one second.
        assertFalse(s.host.waitFor(1000) { s.played().size > 1 })
        s.exec("softPttButtonReleased")
        val third = s.tts()
        // After the release, the second and third messages play in the order they arrived, and the
        // first is not listed again.
        s.host.waitFor { s.played() == listOf(first, second, third) }
        assertEquals(listOf(first, second, third), s.played())
    }

    @Test
    fun aPressRefusedByTheMutexFailsAndLeavesMessagesPlaying() = session().use { s ->
        val mutex = s.exec("pttMutexStateChangedCallback")
        s.join(overrides = arrayOf("storeForwardRequiresMutex" to true))
        // With storeForwardRequiresMutex set, the client connects to the mutex server for channel
        // "sf".
        assertTrue(s.host.waitFor { s.servers.mutex.clients().keys == setOf("sf") })
        s.admin("/floor/take", "channelId" to "sf", "userId" to "u2")
        assertTrue(s.host.waitFor { s.events(mutex).lastOrNull() == "5" }) // someone else talks
        val press = s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { s.host.resultsOf(press).isNotEmpty() })
        // The press is refused: it answers "0", then plays ptt_failed, and a later TTS still
        // plays.
        assertEquals("0", s.host.resultsOf(press).single().message)
        assertTrue(s.host.waitFor { R.raw.ptt_failed in s.host.sounds })
        val tts = s.tts()
        s.host.waitFor { s.played() == listOf(tts) }
        assertEquals(listOf(tts), s.played())
    }

    @Test
    fun aPressWithTheMicrophoneBusyFailsAndLetsGoOfTheRecorderTheFloorAndTheMessages() = session().use { s ->
        s.join(overrides = arrayOf("storeForwardRequiresMutex" to true))
        assertTrue(s.host.waitFor { s.servers.mutex.clients().keys == setOf("sf") })
        // The recorder is made to fail. The test then checks that the single recorder made was
        // released, the floor was given up and messages still play.
        DeviceMediaRecorder.busy = true
        s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { R.raw.ptt_failed in s.host.sounds })
        assertTrue(s.host.waitFor { DeviceMediaRecorder.made.single().state == ShadowMediaRecorder.STATE_RELEASED })
        assertTrue(s.host.waitFor { s.servers.mutex.floors().isEmpty() })
        val tts = s.tts()
        s.host.waitFor { s.played() == listOf(tts) }
        assertEquals(listOf(tts), s.played())
    }

    @Test
    fun aReleaseBeforeAnyAudioUploadsNothingAndTheNextPressRecords() = session().use { s ->
        val states = s.join()
        // The recording yields no audio, so the release uploads nothing while the recorder is
        // still released and the state returns to "0".
        DeviceMediaRecorder.noAudio = true
        s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { s.events(states).last() == "1" })
        s.exec("softPttButtonReleased")
        assertTrue(s.host.waitFor { DeviceMediaRecorder.made.single().state == ShadowMediaRecorder.STATE_RELEASED && s.events(states).last() == "0" })
        DeviceMediaRecorder.noAudio = false
        s.exec("softPttButtonPressed")
        assertTrue(s.host.waitFor { s.events(states).last() == "1" })
        s.exec("softPttButtonReleased")
        assertTrue(s.host.waitFor { s.servers.storeForward.uploads.isNotEmpty() })
        // There is a single upload, named after the last recorder's output file, so the first
        // release uploaded nothing.
        assertEquals(DeviceMediaRecorder.made.last().outputPath.substringAfterLast('/'), s.servers.storeForward.uploads.single().fileName)
    }

    @Test
    fun aMessageWhoseSourceCannotBeSetIsSkipped() = session().use { s ->
        s.join()
        val broken = s.servers.storeForward.host(ByteArray(100), "broken.wav")
        // setDataSource throws for this URL, so the message is skipped and the next TTS plays
        // alone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("setDataSource failed."))
        s.admin("/storeforward/tts", "channelId" to "sf", "languageCode" to "en", "signedUrl" to broken)
        val tts = s.tts()
        s.host.waitFor { s.played() == listOf(tts) }
        assertEquals(listOf(tts), s.played())
    }

    @Test
    fun joiningAnotherChannelDropsItsMessagesButNotANotification() = session().use { s ->
        s.host.streamMillis = 60_000
        s.join()
        val recording = s.uploadAs("u2")
        s.host.waitFor { s.played() == listOf((recording)) }
        assertEquals(listOf((recording)), s.played())
        val sound = s.servers.storeForward.host(ByteArray(100))
        s.admin("/notify", "userId" to "u1", "type" to "audio", "audioUrl" to sound)
        // The admin notification to u1 is published on the user's notifications topic, not on the
        // channel topic.
        assertTrue(s.host.waitFor { s.servers.mqtt.published.any { it.topic == "users/u1/notifications" } })
        s.join("sf2")
        // After joining "sf2", the notification still plays after the recording.
        s.host.waitFor { s.played() == listOf((recording), (sound)) }
        assertEquals(listOf((recording), (sound)), s.played())
    }

    @Test
    fun theUploaderSkipsMissingAndExpiredFilesAndRetriesARefusedOne() = session().use { s ->
        val dir = s.host.app.cacheDir
        // The fields are passed positionally: a timestamp aged by ageMillis, the file path,
        // channel, team, user, tenant, token, language and server. Any file except "missing" is
        // written with 10 bytes.
        fun upload(name: String, token: String, ageMillis: Long = 0) = AudioUploader.add(AudioUploader.AudioUploadData(
            System.currentTimeMillis() - ageMillis, File(dir, name).apply { if (name != "missing") writeBytes(ByteArray(10)) }.path,
            "sf", "t1", "u1", "tenant", token, "en-US", s.servers.storeForwardServer))
        upload("missing", s.tokens.first)
        // Dated 130 s back, which the uploader treats as expired.
        upload("expired", s.tokens.first, 130_000)
        upload("late", "not-yet-issued")
        // Nothing is uploaded within one second: the missing file, the expired file, and the file
        // with a token the backend does not yet know.
        assertFalse(s.host.waitFor(1000) { s.servers.storeForward.uploads.isNotEmpty() })
        s.servers.backend.seedJwt("not-yet-issued", "u1")
        // Once the token is seeded, only "late" is uploaded, so the refused upload was retried and
        // the other two were dropped.
        assertTrue(s.host.waitFor { s.servers.storeForward.uploads.map { it.fileName } == listOf("late") })
    }
}
