/*
 * Serializable request detaching plugin handle handle_id within session session_id.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class DetachFromPluginRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    override val janus: String = "detach"
) : JanusPluginRequest
