/*
 * Reacts to the manager's PTT state transitions and ignores reassignment of the same state. Mute
 * changes go to the callbacks only during real-time PTT. Reaching Idle clears both PTT mode flags.
 * Idle and InProgress are mirrored to the key-events handler as paused and playing. A start or end
 * sound is chosen by whether the connection is intercom.
 */
package ai.alo.sdk

import ai.alo.sdk.audio.AudioNotifications
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class PttStateObserver (
  initialValue: ConnectionsManager.PttState,
  private val connectionsManager: ConnectionsManager
) : ObservableProperty<ConnectionsManager.PttState>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: ConnectionsManager.PttState, newValue: ConnectionsManager.PttState) {
    if (oldValue == newValue) return
    Log.d(ConnectionsManager.TAG, "PTT state: $newValue")
    // This must run before the flags are cleared below, or reaching Idle would reset inRealTimePtt
    // first and the muted report would be skipped.
    if (connectionsManager.inRealTimePtt) {
      when (newValue) {
        ConnectionsManager.PttState.Idle -> connectionsManager.callbacksProxy.roomMuteChanged(true)
        ConnectionsManager.PttState.InProgress -> connectionsManager.callbacksProxy.roomMuteChanged(false)
        else -> {}
      }
    }
    if (newValue == ConnectionsManager.PttState.Idle) {
      connectionsManager.inStoreForwardPtt = false
      connectionsManager.inRealTimePtt = false
    }
    when (newValue) {
      ConnectionsManager.PttState.Idle -> connectionsManager.keysEventsHandler.setPaused()
      ConnectionsManager.PttState.InProgress -> connectionsManager.keysEventsHandler.setPlaying()
      else -> {}
    }
    // Missing connect arguments count as not intercom.
    val isIntercom = connectionsManager.connectArguments?.isIntercom ?: false
    // Sounds play only for Stopping to Idle and Starting to InProgress; any other transition, such
    // as Starting straight to Idle, plays nothing.
    if (oldValue == ConnectionsManager.PttState.Stopping && newValue == ConnectionsManager.PttState.Idle) {
      if (isIntercom)
        connectionsManager.playNotification(AudioNotifications.Type.MicOff)
      else
        connectionsManager.playNotification(AudioNotifications.Type.PttEnded)
    } else if (oldValue == ConnectionsManager.PttState.Starting && newValue == ConnectionsManager.PttState.InProgress) {
      if (isIntercom)
        connectionsManager.playNotification(AudioNotifications.Type.MicOn)
      else
        connectionsManager.playNotification(AudioNotifications.Type.PttStarted)
    }
  }
}
