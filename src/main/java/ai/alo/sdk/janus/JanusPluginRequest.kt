/*
 * Plugin requests carry the target handle_id besides the session id.
 */
package ai.alo.sdk.janus

internal interface JanusPluginRequest : JanusSessionRequest {
    val handle_id: Long
}
