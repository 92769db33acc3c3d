/*
 * Forwards every StateCallbacks notification unchanged to the wrapped target and returns whatever
 * the target returns. The class is open, so a subclass can override single callbacks to intercept
 * or add to them, while the rest still pass through.
 */
package ai.alo.sdk.helpers

import ai.alo.sdk.AudioUsage
import ai.alo.sdk.MediaServerConnectionState
import ai.alo.sdk.OutputAudioDevice
import ai.alo.sdk.PresenceState
import ai.alo.sdk.PttMutexState
import ai.alo.sdk.RoomState
import ai.alo.sdk.ServiceState
import ai.alo.sdk.StateCallbacks
import ai.alo.sdk.StoreForwardState
import ai.alo.sdk.UpdateState

open class StateCallbacksProxy(private val target: StateCallbacks) : StateCallbacks {
    override fun serviceStateChanged(state: ServiceState) = target.serviceStateChanged(state)
    override fun serviceActivityChanged(active: Boolean) = target.serviceActivityChanged(active)
    override fun connectionStateChanged(state: MediaServerConnectionState) = target.connectionStateChanged(state)
    override fun roomStateChanged(state: RoomState) = target.roomStateChanged(state)
    override fun roomMuteChanged(muted: Boolean) = target.roomMuteChanged(muted)
    override fun ttsRoomStateChanged(state: RoomState) = target.ttsRoomStateChanged(state)
    override fun pttMutexStateChanged(state: PttMutexState) = target.pttMutexStateChanged(state)
    override fun storeForwardStateChanged(state: StoreForwardState) = target.storeForwardStateChanged(state)
    override fun presenceStateChanged(state: PresenceState) = target.presenceStateChanged(state)
    /**
     * The set is handed on as the same reference, so the target sees exactly the collection the
     * caller passed.
     */
    override fun outputAudioDevicesChanged(outputAudioDevices: Set<OutputAudioDevice>) = target.outputAudioDevicesChanged(outputAudioDevices)
    override fun requiredAudioUsageChanged(usage: AudioUsage) = target.requiredAudioUsageChanged(usage)
    override fun updateStateChanged(state: UpdateState) = target.updateStateChanged(state)
}
