/*
 * Reacts after the manager's Options are reassigned. Turning PTT off mutes the current room, and a
 * headset-PTT toggle recomputes play/pause handling from the current output device. Changed WebRTC
 * options notify the service for each room that has a peer connection. Both rooms then take the
 * new WebRTC options, and WebRTC configuration is retried on every assignment, changed or not.
 */
package ai.alo.sdk

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class OptionsChangeObserver(
  initialValue: Options,
  private val connectionsManager: ConnectionsManager
) : ObservableProperty<Options>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: Options, newValue: Options) {
    // Only a true-to-false change mutes; enabling PTT does not unmute.
    if (oldValue.enablePtt != newValue.enablePtt && !newValue.enablePtt)
      connectionsManager.muteCurrentRoom()

    if (oldValue.enablePttWithHeadset != newValue.enablePttWithHeadset)
      connectionsManager.keysEventsHandler.playPauseHandlerEnabled = newValue.enablePttWithHeadset &&
        (connectionsManager.audioOutputManager.currentOutputDevice == OutputAudioDevice.Headset ||
          connectionsManager.audioOutputManager.currentOutputDevice == OutputAudioDevice.BluetoothHeadset)

    // Rooms whose peer connection is rebuilt for new WebRTC options drop and return silently.
    if (oldValue.webRTCOptions != newValue.webRTCOptions) {
      if (connectionsManager.audioRoom.peerConnection != null) connectionsManager.inService.pcOptionsChanged()
      if (connectionsManager.ttsAudioRoom.peerConnection != null) connectionsManager.inService.ttsPcOptionsChanged()
    }
    connectionsManager.audioRoom.webRTCOptions = newValue.webRTCOptions
    connectionsManager.ttsAudioRoom.webRTCOptions = newValue.webRTCOptions

    connectionsManager.tryConfigureWebRtc()
  }
}
