/*
 * Serializable keepalive message for a Janus session; the janus field defaults to the keepalive
 * action.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class KeepaliveRequest(
    override val session_id: Long,
    override val transaction: String,
    override val janus: String = "keepalive",
) : JanusSessionRequest
