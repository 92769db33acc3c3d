package ai.alo.sdk

/**
 * Presence's PTT state
 */
enum class PttMutexState(val value: Int) {
    /**
     * The PTT Mutex is not connected.
     */
    Disconnected(0),

    /**
     * Connecting PTT.
     */
    Connecting(1),

    /**
     * The PTT mutex is in this state, waiting for the user to acquire it.
     */
    Available(2),

    /**
     * We've requested a mutex acquisition that hasn't completed yet.
     */
    Acquiring(3),

    /**
     * We're the sole owners of the mutex.
     */
    Acquired(4),

    /**
     * Somebody else acquired the mutex.
     */
    ForeignAcquire(5);
}
