/*
 * Session-scoped replies add the session_id they belong to.
 */
package ai.alo.sdk.janus

internal sealed interface JanusSessionReply : JanusReply {
    val session_id: Long
}
