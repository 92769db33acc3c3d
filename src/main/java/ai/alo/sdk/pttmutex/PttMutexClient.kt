package ai.alo.sdk.pttmutex

/**
 * Const values are inlined where used; their units are set by callers.
 */
internal const val RETRY_TIMEOUT = 1

internal const val EXTEND_TIMEOUT = 5

internal const val LOCK_STATUS_TIMEOUT = 6
