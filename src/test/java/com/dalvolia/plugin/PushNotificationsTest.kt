/*
 * Checks under Robolectric that the PushNotifications plugin hands the device token and the
 * channel of a tapped notification back as results of the page's exec calls. Each test drives a
 * Host: exec returns an id, resultsOf lists what was delivered for that id, and waitFor waits for
 * a condition to hold. When no page can take the tap, in a fresh process or after the activity is
 * destroyed, the tap starts the host activity and the channel goes to the next onNotificationOpen
 * call.
 */
package com.dalvolia.plugin

import ai.alo.example.Host
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    @Test
    fun tokenAndTappedNotificationReachJs() {
        val host = Host()
        val token = host.exec("PushNotifications", "registerDevice", "[]")
        val opened = host.exec("PushNotifications", "onNotificationOpen", "[]")
        // The token comes back later, so the test waits before comparing; it arrives as a JSON
        // string, hence the escaped quotes around FirebaseInstanceId's token.
        assertTrue(host.waitFor { host.resultsOf(token).isNotEmpty() })
        assertEquals(listOf(Host.Result(token, "OK", "\"${FirebaseInstanceId.getInstance().token}\"", true)), host.resultsOf(token))
        // onNotificationOpen delivers nothing until a notification is tapped.
        assertTrue(host.resultsOf(opened).isEmpty())

        host.tapNotification("channel-7")
        assertEquals(listOf(Host.Result(opened, "OK", "\"channel-7\"", true)), host.resultsOf(opened))
    }

    @Test
    fun tapWhileAppNotRunningRelaunchesThenDelivers() {
        // A fresh process: no JS has called the plugin yet.
        PushNotifications::class.java.getDeclaredField("gWebView").apply { isAccessible = true }.set(null, null)
        val host = Host()
        host.tapNotification("channel-9")
        val launch = shadowOf(host.app).nextStartedActivity
        assertEquals(host.activity.javaClass.name, launch.component!!.className)
        assertEquals(Intent.ACTION_MAIN, launch.action)

        val opened = host.exec("PushNotifications", "onNotificationOpen", "[]")
        // The kept channel is not delivered during exec itself; it only arrives later.
        assertTrue(host.resultsOf(opened).isEmpty())
        assertTrue(host.waitFor(10_000) { host.resultsOf(opened).isNotEmpty() })
        assertEquals(listOf(Host.Result(opened, "OK", "\"channel-9\"", true)), host.resultsOf(opened))
    }

    @Test
    fun tapAfterTheActivityIsGoneRelaunches() {
        val host = Host()
        host.exec("PushNotifications", "onNotificationOpen", "[]")
        // The activity is destroyed (its web view with it); the process lives on.
        host.webView.handleDestroy()
        host.tapNotification("channel-5")
        val launch = shadowOf(host.app).nextStartedActivity
        assertEquals(host.activity.javaClass.name, launch?.component?.className)
        // The relaunched app's page registers again and gets the channel.
        val relaunched = Host()
        val opened = relaunched.exec("PushNotifications", "onNotificationOpen", "[]")
        assertTrue(relaunched.waitFor(10_000) { relaunched.resultsOf(opened).isNotEmpty() })
        assertEquals(listOf(Host.Result(opened, "OK", "\"channel-5\"", true)), relaunched.resultsOf(opened))
    }
}
