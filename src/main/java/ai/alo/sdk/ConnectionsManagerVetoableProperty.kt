package ai.alo.sdk

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ConnectionsManagerVetoableProperty(
        initialValue: Int,
        private val manager: ConnectionsManager)
    : ObservableProperty<Int>(initialValue) {

    override fun beforeChange(property: KProperty<*>, oldValue: Int, value: Int): Boolean {
        /**
         * Do not allow negative values.
         */
        if (value < 0) {
            return false
        }
        // Only a real change reaches the TTS room: zero mutes its output, any positive value
        // unmutes it, always with the delayed flag set.
        if (oldValue != value) {
            val audible = value != 0
            manager.ttsAudioRoom.muteOutput(!audible, delayed = true)
            return true
        }
        return false
    }
}
