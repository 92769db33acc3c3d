/*
 * Serializable plugin request that asks the server to hang up one handle's media; janus defaults
 * to "hangup".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class HangUpRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,

    override val janus: String = "hangup",
) : JanusPluginRequest
