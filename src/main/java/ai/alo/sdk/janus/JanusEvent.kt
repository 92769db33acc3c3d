package ai.alo.sdk.janus

/**
 * A server message tied to a session, carrying that session's id.
 */
interface JanusEvent : JanusMessage {
    val session_id: Long
}
