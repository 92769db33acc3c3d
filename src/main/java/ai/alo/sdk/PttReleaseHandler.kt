/*
 * Once no PTT button remains pressed, toggles intercom mute, ends store-and-forward recording, or
 * mutes the room.
 */
package ai.alo.sdk

fun ConnectionsManager.handlePttRelease(
  connectArguments: InternalConnectArguments,
) {
  if (pttButtonsPressCount == 0) {
    if (connectArguments.isIntercom) {
      if (roomMuted) intercomUnmute() else intercomMute()
    } else if (connectArguments.isStoreForward) {
      endRecording()
    } else {
      muteCurrentRoom()
    }
  }
}
