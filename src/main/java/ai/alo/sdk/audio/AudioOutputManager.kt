package ai.alo.sdk.audio

import ai.alo.sdk.AudioUsage
import ai.alo.sdk.Config
import ai.alo.sdk.Log
import ai.alo.sdk.OutputAudioDevice

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Tracks which audio outputs are available (earpiece, speakerphone, wired headset, Bluetooth
 * headset), picks the current one by priority and routes audio to it through AudioManager:
 * speakerphone on for Speakerphone, Bluetooth SCO for a Bluetooth headset, neither for the earpiece
 * and a wired headset.
 *
 * Availability comes from a snapshot taken in onCreate and then from the broadcasts registered by
 * prepareBroadcastReceiverFilter: wired headset plug, Bluetooth headset (HFP) and A2DP connection
 * state, Bluetooth turned off, and the SCO audio state. The speakerphone counts as always present.
 *
 * The required usage is VoiceCommunication for the earpiece and for a Bluetooth headset reachable
 * over SCO, Media otherwise (speakerphone, wired headset, A2DP-only Bluetooth).
 *
 * All state is changed on the given looper's thread, and the callbacks are called there.
 */
class AudioOutputManager internal constructor(
    context: Context,
    looper: Looper,
    private val outputDevicesChanged: (Set<OutputAudioDevice>) -> Unit,
    private val currentOutputDeviceChanged: (OutputAudioDevice) -> Unit,
    private val requiredUsageChanged: (AudioUsage) -> Unit,
    private val routeLost: () -> Unit,
) : ContextWrapper(context) {

    companion object {
        private val TAG = Log.Source.ConnectionsManager
        private const val LOG_CATEGORY = "AudioOutputManager"

        /**
         * Used until setOutputDevicesPriority is called, and after the given priority for the
         * devices it leaves out.
         */
        private val DEFAULT_PRIORITY = listOf(
            OutputAudioDevice.BluetoothHeadset,
            OutputAudioDevice.Headset,
            OutputAudioDevice.Speakerphone,
            OutputAudioDevice.Earpiece,
        )

        private val WIRED_DEVICE_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )

        /**
         * Registers the actions onReceiveBroadcast handles.
         */
        fun prepareBroadcastReceiverFilter(filter: IntentFilter) {
            filter.addAction(AudioManager.ACTION_HEADSET_PLUG)
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        }
    }

    private val handler = Handler(looper)
    private var audioManager: AudioManager? = null

    private var earpiecePresent = false
    private var wiredHeadsetConnected = false
    private var bluetoothHeadsetConnected = false
    private var bluetoothA2dpConnected = false

    /**
     * startBluetoothSco was called and not yet undone.
     */
    private var scoStarted = false
    private var scoConnected = false

    /**
     * The mode to restore on detachMic, set while the mic holds MODE_IN_COMMUNICATION.
     */
    private var savedAudioMode: Int? = null

    private var priority: List<OutputAudioDevice> = DEFAULT_PRIORITY

    var outputDevices: Set<OutputAudioDevice> = setOf(OutputAudioDevice.Speakerphone)
        private set

    /**
     * The first available device in the priority order.
     */
    var currentOutputDevice: OutputAudioDevice = OutputAudioDevice.Speakerphone
        private set

    internal var requiredUsage: AudioUsage = AudioUsage.Media
        private set

    fun onCreate() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        this.audioManager = audioManager

        val outputs = try {
            audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.map { it.type } ?: listOf()
        } catch (e: Exception) {
            listOf()
        }
        earpiecePresent = outputs.contains(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        @Suppress("DEPRECATION")
        wiredHeadsetConnected = audioManager?.isWiredHeadsetOn == true ||
            outputs.any { it in WIRED_DEVICE_TYPES }
        bluetoothHeadsetConnected = outputs.contains(AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ||
            bluetoothProfileConnected(BluetoothProfile.HEADSET)
        bluetoothA2dpConnected = outputs.contains(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) ||
            bluetoothProfileConnected(BluetoothProfile.A2DP)

        update(forceRoute = true)
    }

    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        restoreAudioMode()
        stopSco()
        try {
            @Suppress("DEPRECATION")
            audioManager?.isSpeakerphoneOn = false
        } catch (e: Exception) {
            Log.w(TAG, LOG_CATEGORY, "Speakerphone reset failed: $e")
        }
        audioManager = null
    }

    /**
     * Devices left out of the list follow it in the default order, so a current device always
     * exists.
     */
    fun setOutputDevicesPriority(outputDevicesPriority: Array<OutputAudioDevice>) {
        val newPriority = (outputDevicesPriority.toList() + DEFAULT_PRIORITY).distinct()
        onLooper {
            priority = newPriority
            update()
        }
    }

    /**
     * Returns true for the intents this manager handles.
     */
    fun onReceiveBroadcast(intent: Intent): Boolean {
        when (intent.action) {
            AudioManager.ACTION_HEADSET_PLUG -> {
                val plugged = intent.getIntExtra("state", 0) == 1
                onLooper {
                    wiredHeadsetConnected = plugged
                    update()
                }
            }
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
                onLooper {
                    bluetoothHeadsetConnected = connected
                    update()
                }
            }
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                val connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
                onLooper {
                    bluetoothA2dpConnected = connected
                    update()
                }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> onLooper {
                        bluetoothHeadsetConnected = false
                        bluetoothA2dpConnected = false
                        update()
                    }
                    else -> {}
                }
            }
            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                val scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
                onLooper { onScoAudioState(scoState) }
            }
            else -> return false
        }
        return true
    }

    /**
     * Takes MODE_IN_COMMUNICATION on the devices that need it for the mic, and brings SCO back when
     * a Bluetooth headset is the output and its link was lost.
     */
    fun attachMic() {
        val audioManager = audioManager ?: return
        if (Config.isAudioManagerModeSwitchRequired && savedAudioMode == null) {
            try {
                savedAudioMode = audioManager.mode
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            } catch (e: Exception) {
                savedAudioMode = null
                Log.w(TAG, LOG_CATEGORY, "Audio mode switch failed: $e")
            }
        }
        if (currentOutputDevice == OutputAudioDevice.BluetoothHeadset && bluetoothHeadsetConnected) {
            startSco()
        }
    }

    fun detachMic() {
        restoreAudioMode()
    }

    private fun restoreAudioMode() {
        val mode = savedAudioMode ?: return
        savedAudioMode = null
        try {
            audioManager?.mode = mode
        } catch (e: Exception) {
            Log.w(TAG, LOG_CATEGORY, "Audio mode restore failed: $e")
        }
    }

    private fun onLooper(block: () -> Unit) {
        if (Looper.myLooper() == handler.looper) block() else handler.post(block)
    }

    private fun bluetoothProfileConnected(profile: Int): Boolean = try {
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        adapter != null && adapter.isEnabled &&
            adapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED
    } catch (e: SecurityException) {
        // No Bluetooth permission: the connection broadcasts still tell.
        false
    } catch (e: Exception) {
        false
    }

    private fun onScoAudioState(scoState: Int) {
        when (scoState) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                Log.d(TAG, LOG_CATEGORY, "SCO connected")
                scoConnected = true
            }
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                val wasConnected = scoConnected
                scoConnected = false
                // The link dropped while this manager still wanted it (e.g. the headset's own call
                // key, or another app taking SCO): the mic and speaker of the headset are gone.
                if (wasConnected && scoStarted) {
                    Log.w(TAG, LOG_CATEGORY, "SCO link lost")
                    scoStarted = false
                    if (currentOutputDevice == OutputAudioDevice.BluetoothHeadset) {
                        routeLost()
                    }
                }
            }
            else -> {}
        }
    }

    private fun startSco() {
        if (scoStarted) return
        val audioManager = audioManager ?: return
        if (!audioManager.isBluetoothScoAvailableOffCall) {
            Log.w(TAG, LOG_CATEGORY, "Bluetooth SCO is not available off call")
            return
        }
        try {
            @Suppress("DEPRECATION")
            audioManager.startBluetoothSco()
            @Suppress("DEPRECATION")
            audioManager.isBluetoothScoOn = true
            scoStarted = true
        } catch (e: Exception) {
            Log.w(TAG, LOG_CATEGORY, "Bluetooth SCO start failed: $e")
        }
    }

    private fun stopSco() {
        if (!scoStarted) return
        scoStarted = false
        scoConnected = false
        val audioManager = audioManager ?: return
        try {
            @Suppress("DEPRECATION")
            audioManager.isBluetoothScoOn = false
            @Suppress("DEPRECATION")
            audioManager.stopBluetoothSco()
        } catch (e: Exception) {
            Log.w(TAG, LOG_CATEGORY, "Bluetooth SCO stop failed: $e")
        }
    }

    private fun applyRoute(device: OutputAudioDevice) {
        val audioManager = audioManager ?: return
        Log.d(TAG, LOG_CATEGORY, "Routing audio to $device")
        try {
            @Suppress("DEPRECATION")
            when (device) {
                OutputAudioDevice.Speakerphone -> {
                    stopSco()
                    audioManager.isSpeakerphoneOn = true
                }
                OutputAudioDevice.Earpiece,
                OutputAudioDevice.Headset -> {
                    stopSco()
                    audioManager.isSpeakerphoneOn = false
                }
                OutputAudioDevice.BluetoothHeadset -> {
                    audioManager.isSpeakerphoneOn = false
                    // An A2DP-only device plays media without SCO.
                    if (bluetoothHeadsetConnected) startSco() else stopSco()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, LOG_CATEGORY, "Routing to $device failed: $e")
        }
    }

    /**
     * Recomputes devices, current device and usage, routes on a device change and reports each
     * value that changed.
     */
    private fun update(forceRoute: Boolean = false) {
        val devices = mutableSetOf<OutputAudioDevice>()
        if (earpiecePresent) devices.add(OutputAudioDevice.Earpiece)
        devices.add(OutputAudioDevice.Speakerphone)
        if (wiredHeadsetConnected) devices.add(OutputAudioDevice.Headset)
        if (bluetoothHeadsetConnected || bluetoothA2dpConnected) devices.add(OutputAudioDevice.BluetoothHeadset)

        val current = priority.first { it in devices }

        val usage = when (current) {
            OutputAudioDevice.Earpiece -> AudioUsage.VoiceCommunication
            OutputAudioDevice.BluetoothHeadset ->
                if (bluetoothHeadsetConnected) AudioUsage.VoiceCommunication else AudioUsage.Media
            OutputAudioDevice.Speakerphone,
            OutputAudioDevice.Headset -> AudioUsage.Media
        }

        val devicesChanged = devices != outputDevices
        val currentChanged = current != currentOutputDevice
        val usageChanged = usage != requiredUsage

        outputDevices = devices
        currentOutputDevice = current
        requiredUsage = usage

        // A Bluetooth headset that gained or lost its SCO profile is routed again too.
        if (forceRoute || currentChanged || usageChanged) applyRoute(current)

        if (devicesChanged) {
            Log.d(TAG, LOG_CATEGORY, "Output devices: $devices")
            outputDevicesChanged(devices)
        }
        if (currentChanged) {
            Log.d(TAG, LOG_CATEGORY, "Current output device: $current")
            currentOutputDeviceChanged(current)
        }
        if (usageChanged) {
            Log.d(TAG, LOG_CATEGORY, "Required audio usage: $usage")
            requiredUsageChanged(usage)
        }
    }
}
