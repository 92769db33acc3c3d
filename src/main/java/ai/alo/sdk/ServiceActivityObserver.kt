/*
 * Forwards each real change of this Boolean service-activity property to the manager's callbacks
 * proxy; assigning the same value reports nothing.
 */
package ai.alo.sdk

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ServiceActivityObserver(
  initialValue: Boolean,
  private val connectionsManager: ConnectionsManager
) : ObservableProperty<Boolean>(initialValue) {

  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    if (oldValue != newValue) {
      connectionsManager.callbacksProxy.serviceActivityChanged(newValue)
    }
  }
}
