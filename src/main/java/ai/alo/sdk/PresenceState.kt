package ai.alo.sdk

/**
 * The different Presence states.
 */
enum class PresenceState(val value: Int) {
    /**
     * Presence not available.
     */
    Disconnected(0),

    /**
     * Attempting to connect to the presence server.
     */
    Connecting(1),

    /**
     * Successfully connected to the Presence server.
     */
    Connected(2),

    /**
     * Disconnection in progress.
     */
    Disconnecting(3),
}
