/*
 * Receives the service's state events, one callback per kind of change. Only serviceStateChanged
 * and serviceActivityChanged have empty default bodies, so implementers must override all the
 * rest. ServiceWrapper delivers each call on its looper thread.
 */
package ai.alo.sdk

public interface StateCallbacks {
    public fun serviceStateChanged(state: ServiceState) {}

    public fun serviceActivityChanged(active: Boolean) {}

    public fun connectionStateChanged(state: MediaServerConnectionState)

    public fun roomStateChanged(state: RoomState)

    public fun roomMuteChanged(muted: Boolean)

    public fun ttsRoomStateChanged(state: RoomState)

    public fun pttMutexStateChanged(state: PttMutexState)

    public fun storeForwardStateChanged(state: StoreForwardState)

    public fun presenceStateChanged(state: PresenceState)

    public fun outputAudioDevicesChanged(outputAudioDevices: Set<OutputAudioDevice>)

    public fun requiredAudioUsageChanged(usage: AudioUsage)

    public fun updateStateChanged(state: UpdateState)
}
