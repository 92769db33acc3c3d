package ai.alo.sdk

/**
 * Connectivity state to the media server.
 */
enum class MediaServerConnectionState(val value: Int) {
    /**
     * Explicit values keep each number fixed even if entries are reordered.
     */
    Disconnected(0),    // Disconnected from the media server
    Connecting(1),      // Connecting to the media server
    Connected(2),       // Connected to the media server
    Disconnecting(3),   // Disconnecting from the media server
}
