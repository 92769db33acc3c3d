/*
 * Robolectric tests of broadcast alerts and notification sounds. Each test opens a Session, drives
 * the plugin through exec calls and admin requests, then polls host.waitFor until the media
 * players, overlays and vibrator reach the expected state. An alert is recognised by a MediaPlayer
 * whose data source is the raw alert resource, so that other playback is not counted.
 */
package ai.alo

import ai.alo.sdk.R
import ai.alo.stubs.StoreForwardServer
import android.os.Vibrator
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlertTest {
    /**
     * Keeps only players whose data source is the alert resource URI, so audio notifications
     * played in the same session are left out.
     */
    private fun Session.alertPlayers() = host.players.filter {
        shadowOf(it).dataSource == DataSource.toDataSource("android.resource://${host.app.packageName}/${R.raw.alert}")
    }.map { shadowOf(it) }

    /**
     * Waits for the attach answer, so that later calls run against an attached plugin.
     */
    private fun Session.attach() = exec("attach").also { assertTrue(host.waitFor { host.resultsOf(it).isNotEmpty() }) }

    @Test
    fun anAudioNotificationPlaysAndAnUrgentAlertSounds() = Session().use { s ->
        s.connect()
        // The notify below is sent only once the notification client has subscribed to the user's
        // topic.
        assertTrue(s.host.waitFor { s.servers.mqtt.subscriptions()["c1-notifications"] == listOf("users/u1/notifications") })
        val sound = s.servers.storeForward.host(StoreForwardServer.silentWav())
        s.admin("/notify", "userId" to "u1", "channelId" to "ops", "type" to "audio", "audioUrl" to sound)
        // List equality means the audio notification played the hosted file and nothing else.
        assertTrue(s.host.waitFor { s.host.playbacks.toList() == listOf(sound) })
        s.admin("/notify", "userId" to "u1", "channelId" to "ops", "type" to "urgent", "messageId" to "j14", "messageContent" to "Fire drill")
        // singleOrNull fails the wait if the urgent alert started more than one alert player.
        assertTrue(s.host.waitFor { s.alertPlayers().singleOrNull()?.state == ShadowMediaPlayer.State.STARTED })
        s.exec("stopBroadcastAlert")
        assertTrue(s.host.waitFor { s.alertPlayers().single().state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun startBroadcastAlertLoopsVibratesAndShowsTheOverlayUntilStop() = Session().use { s ->
        s.attach()
        s.host.allowOverlays()
        val start = s.exec("startBroadcastAlert", "j15", "Evacuate")
        // The answer and the overlay are awaited together, since they can arrive in either order.
        assertTrue(s.host.waitFor { s.host.resultsOf(start).isNotEmpty() && s.host.overlays.isNotEmpty() })
        assertEquals("1", s.host.resultsOf(start).single().message)
        val overlay = s.host.overlays.single()
        assertEquals("Evacuate", overlay.findViewById<TextView>(R.id.alert_text).text.toString())
        // The alert player is the last one created, because nothing else played in this session.
        val player = s.host.players.last()
        assertTrue(shadowOf(player).state == ShadowMediaPlayer.State.STARTED && player.isLooping)
        val vibrator = shadowOf(s.host.app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // Stopping from the overlay button removes the overlay, releases the player and cancels
        // vibration.
        overlay.findViewById<Button>(R.id.button_stop).performClick()
        assertTrue(s.host.waitFor { s.host.overlays.isEmpty() })
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun theSameAlertIdSoundsOnce() = Session().use { s ->
        s.attach()
        // Three starts with the ids dup, dup and other: the repeated dup does not sound again, so
        // exactly two alert players exist, both released by the stops.
        for (id in listOf("dup", "dup", "other")) {
            s.exec("startBroadcastAlert", id, "Alert $id")
            s.exec("stopBroadcastAlert")
        }
        assertTrue(s.host.waitFor { s.alertPlayers().size == 2 && s.alertPlayers().all { it.state == ShadowMediaPlayer.State.END } })
    }

    @Test
    fun overlayPermissionIsAskedForInSettings() = Session().use { s ->
        val can = s.exec("canDrawOverlays")
        val open = s.exec("openOverlayPermission")
        assertTrue(s.host.waitFor { s.host.resultsOf(can).isNotEmpty() && s.host.resultsOf(open).isNotEmpty() })
        // Before permission is granted, canDrawOverlays answers the JSON string "false" and
        // openOverlayPermission answers 1.
        assertEquals(listOf("\"false\"", "1"), listOf(s.host.resultsOf(can).single().message, s.host.resultsOf(open).single().message))
        // The settings screen is opened with the overlay-permission action and this package's URI.
        val settings = shadowOf(s.host.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${s.host.app.packageName}", settings.action to settings.dataString)
        // Granting the permission shows up on the next query, without reattaching.
        s.host.allowOverlays()
        val canNow = s.exec("canDrawOverlays")
        assertTrue(s.host.waitFor { s.host.resultsOf(canNow).isNotEmpty() })
        assertEquals("\"true\"", s.host.resultsOf(canNow).single().message)
    }
}
