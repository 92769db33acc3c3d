package ai.alo.sdk.janus

/**
 * Named integer error codes, with NoError for the case where no error is set.
 */
object JanusError {
    const val NoError = -1
    const val AlreadyInRoom = 491
}
