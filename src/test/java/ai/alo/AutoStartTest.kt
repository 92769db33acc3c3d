/*
 * Tests boot start and task removal, judged by the stub MQTT broker's subscription map. A session
 * connects without a channel and may enable boot start. The app is then stopped, its in-memory JWT
 * cleared and BOOT_COMPLETED sent. With boot enabled only the user-notification client comes back;
 * without it nothing connects. A last test checks that the key-assignment broadcast on attach is
 * sent only when the device declares the feature.
 */
package ai.alo

import ai.alo.example.Host
import ai.alo.sdk.authentication.Authenticator
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    /** Broker client ids -> topic filters; presence is "c1", user notifications "c1-notifications". */
    private fun Session.clients() = servers.mqtt.subscriptions()

    /** The app attaches and connects without a channel (saving boot as not enabled), then sets [boot]. */
    private fun Session.attachAndConnect(boot: Boolean?) {
        exec("attach")
        connect(connectArgs("channelId" to null))
        if (boot != null) setBoot(boot)
        // Both clients must be up; the presence client has no topic because no channel was given.
        assertTrue(host.waitFor { clients() == mapOf("c1" to emptyList(), "c1-notifications" to listOf("users/u1/notifications")) })
    }

    /** Answered once the setting is saved. */
    private fun Session.setBoot(enabled: Boolean) {
        val id = exec("setServiceBootEnabled", enabled)
        assertTrue(host.waitFor { host.resultsOf(id).isNotEmpty() })
    }

    /** The app is stopped and its memory gone; then the device sends BOOT_COMPLETED. */
    private fun Session.reboot() {
        // Stopping with false keeps the saved settings that the boot path reads back.
        exec("stop", false)
        assertTrue(host.waitFor { clients().isEmpty() })
        // Clearing the in-memory token leaves only what was saved, as after the process has gone.
        Authenticator.currentJwtToken = null
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun bootConnectsUserNotificationsFromSavedSettingsWithTheCachedToken() = Session().use { s ->
        s.attachAndConnect(boot = true)
        s.reboot()
        assertTrue(s.host.waitFor { s.clients() == mapOf("c1-notifications" to listOf("users/u1/notifications")) })
    }

    @Test
    fun bootConnectsNothingWhenBootIsNotEnabled() = Session().use { s ->
        s.attachAndConnect(boot = null)
        s.reboot()
        // A negative wait: no client may appear for three seconds.
        assertFalse(s.host.waitFor(3_000) { s.clients().isNotEmpty() })
    }

    @Test
    fun taskRemovalKeepsOnlyNotificationsWhenBootEnabledElseStopsTheService() = Session().use { s ->
        s.attachAndConnect(boot = true)
        val service = s.host.service!!.get()
        // With boot enabled, task removal drops presence but keeps notifications and the service.
        service.onTaskRemoved(null)
        assertTrue(s.host.waitFor { s.clients().keys == setOf("c1-notifications") })
        assertFalse(shadowOf(service).isStoppedBySelf)
        s.setBoot(false)
        // With boot disabled, the same event makes the service stop itself.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceStartAssignsTheGalmerioKeyOnlyOnDevicesWithTheFeature() {
        val host = Host()
        val assignKey = { shadowOf(host.app).broadcastIntents.filter { it.action == "com.galmerio.intent.action.assignkey" } }
        host.exec("AloPlugin", "attach", "[]")
        // Without the feature, attach sends no assign-key broadcast.
        assertEquals(emptyList<Intent>(), assignKey())
        host.exec("AloPlugin", "stop", "[]")
        shadowOf(host.app.packageManager).setSystemFeature("com.galmerio.PTTKEYAPI", true)
        host.exec("AloPlugin", "attach", "[]")
        // After a restart with the feature declared, exactly one broadcast carries this package's
        // name.
        val intent = assignKey().single()
        assertEquals(host.app.packageName, intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME))
        assertEquals("Galmerio", intent.getStringExtra("assignKeyPtt"))
    }
}
