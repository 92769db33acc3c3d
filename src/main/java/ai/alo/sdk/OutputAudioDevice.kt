package ai.alo.sdk

/**
 * Output audio device.
 */
enum class OutputAudioDevice(val value: Int) {
    /**
     * Earpiece.
     */
    Earpiece(0),

    /**
     * Speakerphone.
     */
    Speakerphone(1),

    /**
     * Wired headset.
     */
    Headset(2),

    /**
     * A Bluetooth headset.
     */
    BluetoothHeadset(3),
}
