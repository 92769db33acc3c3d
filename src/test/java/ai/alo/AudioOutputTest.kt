/*
 * Tests output-device choice on a device with telephony. Callbacks for the device list and for the
 * required audio usage are registered before attach. The tests then send priority lists and system
 * broadcasts for wired headsets and Bluetooth. They check the reported values and the AudioManager
 * speakerphone and SCO flags: the current device is the first available entry of the priority
 * list, and each change shows as a new usage event.
 */
package ai.alo

import ai.alo.example.Host
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioOutputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val host = run {
        // A phone: the earpiece is there from the start.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        Host()
    }
    // Registered before attach, so they get the state sent then.
    private val devices = host.exec("AloPlugin", "outputAudioDevicesChangedCallback", "[]")
    private val usage = host.exec("AloPlugin", "requiredAudioUsageChangedCallback", "[]")

    /**
     * Waits only for the attach answer; the callbacks' first events may follow later, which the
     * tests wait for separately.
     */
    private fun attach() {
        val attach = host.exec("AloPlugin", "attach", "[]")
        assertTrue(host.waitFor { host.resultsOf(attach).isNotEmpty() })
    }

    /**
     * Messages of one callback in arrival order; tests mostly compare the last one.
     */
    private fun messages(callbackId: String) = host.resultsOf(callbackId).map { it.message }

    @Test
    fun priorityChangesCurrentDeviceAndEvents() {
        attach()
        assertTrue(host.waitFor { messages(usage).isNotEmpty() })
        // Right after attach, devices 0 and 1 are reported and the speakerphone is on.
        assertEquals(listOf("[0,1]"), messages(devices))
        assertTrue(audioManager.isSpeakerphoneOn)

        // The argument array holds one element, the priority list itself.
        val ok = host.exec("AloPlugin", "setOutputAudioDevicesPriority", "[[0]]")
        // The change shows up as a second usage event, 2, with the speakerphone turned off.
        assertTrue(host.waitFor { messages(usage).size == 2 })
        assertEquals("OK", host.resultsOf(ok).single().status)
        assertEquals("2", messages(usage).last())
        assertTrue(!audioManager.isSpeakerphoneOn)

        // Plugging a wired headset adds device 2 to the reported list.
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertTrue(host.waitFor { messages(devices).size == 2 })
        assertEquals("[0,1,2]", messages(devices).last())

        val bad = host.exec("AloPlugin", "setOutputAudioDevicesPriority", "[[99]]")
        // No waitFor is used here, so the invalid id must be rejected synchronously.
        assertEquals(listOf(Host.Result(bad, "ERROR", "\"Invalid devices array\"", false)), host.resultsOf(bad))
    }

    @Test
    fun currentDeviceIsFirstAvailableInPriority() {
        // Allows the SCO path to be chosen once a Bluetooth headset profile connects.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true)
        attach()
        // Each step waits for a usage value, then checks the speaker and SCO flags that go with
        // it.
        fun expect(value: String, speaker: Boolean, sco: Boolean) {
            assertTrue(host.waitFor { messages(usage).lastOrNull() == value })
            assertEquals(speaker, audioManager.isSpeakerphoneOn)
            assertEquals(sco, audioManager.isBluetoothScoOn)
        }
        expect("1", speaker = true, sco = false)
        // No Bluetooth, no headset: the earpiece.
        host.exec("AloPlugin", "setOutputAudioDevicesPriority", "[[3,2,0]]")
        expect("2", speaker = false, sco = false)
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        // With the headset plugged, 2 is the first available entry of 3,2,0: usage changes to 1,
        // while speaker and SCO stay off.
        expect("1", speaker = false, sco = false)
        // Media-only Bluetooth, then its headset profile too.
        app.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        app.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        // Once the headset profile is connected, 3 leads the priority and SCO is turned on.
        expect("2", speaker = false, sco = true)
        // Turning the adapter off drops Bluetooth, and output falls back to the wired headset.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        expect("1", speaker = false, sco = false)
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        // After unplugging, only 0 remains of the priority entries, and usage returns to 2.
        expect("2", speaker = false, sco = false)
    }
}
