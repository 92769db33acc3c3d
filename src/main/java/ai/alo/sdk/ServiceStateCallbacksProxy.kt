/*
 * Wraps the state callbacks so that connection, room, TTS room and PTT mutex changes first run the
 * base proxy behaviour and then reach the manager's inService. PTT mutex changes also drive
 * whether the audio room's output is muted. Store-and-forward changes reach only the base proxy.
 */
package ai.alo.sdk

import ai.alo.sdk.helpers.StateCallbacksProxy

class ServiceStateCallbacksProxy(
  private val connectionsManager: ConnectionsManager,
  callbacks: StateCallbacks,
) : StateCallbacksProxy(callbacks) {

  override fun connectionStateChanged(state: MediaServerConnectionState){
    super.connectionStateChanged(state)
    connectionsManager.inService.connectionStateChanged(state)
  }

  override fun roomStateChanged(state: RoomState){
    super.roomStateChanged(state)
    connectionsManager.inService.roomStateChanged(state)
  }

  override fun ttsRoomStateChanged(state: RoomState) {
    super.ttsRoomStateChanged(state)

    connectionsManager.inService.ttsRoomStateChanged(state)
  }

  /**
   * Output stays muted until the PTT mutex is acquired, either locally or by another party.
   */
  override fun pttMutexStateChanged(state: PttMutexState) {
    super.pttMutexStateChanged(state)
    connectionsManager.inService.pttMutexStateChanged(state)
    when (state) {
      PttMutexState.Connecting,
      PttMutexState.Available,
      PttMutexState.Acquiring,
      PttMutexState.Disconnected -> {
        // Only muting is delayed; unmuting on acquire is immediate.
        connectionsManager.audioRoom.muteOutput(true, true)
      }
      // Output is unmuted whether the mutex is held here or by another party; any state not listed
      // leaves the output as it was.
      PttMutexState.Acquired,
      PttMutexState.ForeignAcquire -> {
        connectionsManager.audioRoom.muteOutput(false)
      }

      else -> {}
    }

  }

  /**
   * Only the base proxy is called; inService is not told of store-and-forward changes.
   */
  override fun storeForwardStateChanged(state: StoreForwardState) {
    super.storeForwardStateChanged(state)

  }
}
