/*
 * Session-scoped requests add the session_id they are sent to.
 */
package ai.alo.sdk.janus

internal sealed interface JanusSessionRequest : JanusRequest {
    val session_id: Long
}
