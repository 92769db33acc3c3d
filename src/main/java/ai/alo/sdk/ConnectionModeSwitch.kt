package ai.alo.sdk

/**
 * Starts recording in store-and-forward mode, otherwise unmutes the current room.
 */
suspend fun ConnectionsManager.switchConnectionMode(
    connectArguments: InternalConnectArguments
) {
    // In store-and-forward mode the room is never unmuted; recording starts instead.
    if (connectArguments.isStoreForward)
        startRecording()
    else
        unmuteCurrentRoom()
}
