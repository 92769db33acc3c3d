/*
 * Serializable Janus detach reply; success stays false unless the decoded payload sets it.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class DetachFromPluginReply(
    override val janus: String,
    override val session_id: Long,
    override val transaction: String,
    override var success: Boolean = false
) : JanusSessionReply
