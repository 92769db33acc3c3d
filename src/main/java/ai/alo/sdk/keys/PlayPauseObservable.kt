/*
 * Property delegate that mirrors a boolean into the handler's media session. On a real change to
 * true it first reports paused state, then sets isActive to the new value.
 */
package ai.alo.sdk.keys

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PlayPauseObservable(initialValue: Boolean, private val handler: KeysEventsHandler) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue) {
            if (newValue) {
                handler.setPaused()
            }
            handler.mediaSession.isActive = newValue
        }
    }
}
