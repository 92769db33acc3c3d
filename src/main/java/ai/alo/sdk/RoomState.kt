/*
 * Lifecycle states of an audio room, each with a fixed integer value.
 */
package ai.alo.sdk

enum class RoomState(val value: Int) {
    Detached(0),
    Attaching(1),
    Attached(2),
    Failed(3)
}
