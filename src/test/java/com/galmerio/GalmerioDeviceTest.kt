/*
 * Checks that the push-to-talk broadcast brings the host activity back to the front only when the
 * app is in the background and the intent carries a KeyEvent, and that ProgrammableKeySettings
 * stores and clears its PTT and camera-key settings. The settings tests build a Host only for the
 * setup its construction does.
 */
package com.galmerio

import ai.alo.example.Host
import android.content.Intent
import android.view.KeyEvent
import com.galmerio.mdm.ProgrammableKeySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalmerioDeviceTest {
    private val pttButton = "com.galmerio.android.intent.action.PTT_BUTTON"

    @Test
    fun pttKeyBringsBackgroundAppToFront() {
        val host = Host()
        host.setForeground(false)
        host.app.sendBroadcast(Intent(pttButton).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, 286)))
        // pump lets the broadcast be handled before the started activity is read.
        host.pump()
        val launch = shadowOf(host.app).nextStartedActivity
        assertEquals(host.activity.javaClass.name, launch.component!!.className)
        // REORDER_TO_FRONT tells Android to move an existing instance of the activity forward
        // rather than stack a new one.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun pttBroadcastWithoutKeyEventOrInForegroundStartsNothing() {
        val host = Host()
        host.setForeground(false)
        // First case: the app is in the background, but the intent has only a state extra and no
        // KeyEvent.
        host.app.sendBroadcast(Intent(pttButton).putExtra("state", 1))
        host.setForeground(true)
        // Second case: a KeyEvent is present, but the app is in the foreground; one null
        // nextStartedActivity covers both cases.
        host.app.sendBroadcast(Intent(pttButton).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, 286)))
        host.pump()
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun keyAssignmentsRoundTripThroughMdmPolicyService() {
        Host()
        val keys = ProgrammableKeySettings()
        keys.setAssignePttApp("com.norrora.alo.PTT", "com.norrora.alo", true)
        assertEquals("com.norrora.alo.PTT", keys.assignedPttIntentName)
        assertEquals("com.norrora.alo", keys.assignedPttPackageName)
        keys.setCustomCameraKeyIntentEnabled(true)
        assertTrue(keys.isCustomCameraKeyIntentEnabled)
        keys.initializeAssignedPttApp()
        // initializeAssignedPttApp clears the assignment, so the package name reads back null.
        assertNull(keys.assignedPttPackageName)
        keys.setCustomCameraKeyIntentEnabled(false)
        assertFalse(keys.isCustomCameraKeyIntentEnabled)
    }

    @Test
    fun nullNamesLeaveTheAssignmentAlone() {
        Host()
        val keys = ProgrammableKeySettings()
        keys.setAssignePttApp("com.norrora.alo.PTT", "com.norrora.alo", true)
        // A null intent name or a null package makes the whole call a no-op: the non-null half is
        // not stored either.
        keys.setAssignePttApp(null, "other", true)
        keys.setAssignePttApp("other.PTT", null, true)
        assertEquals("com.norrora.alo.PTT", keys.assignedPttIntentName)
        assertEquals("com.norrora.alo", keys.assignedPttPackageName)
    }
}
