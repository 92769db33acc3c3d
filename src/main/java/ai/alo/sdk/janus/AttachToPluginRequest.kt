/*
 * Serializable Janus session request that attaches a plugin, with janus defaulting to "attach".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AttachToPluginRequest (
    val plugin: String,
    override val session_id: Long,
    override val transaction: String,
    override val janus: String = "attach"
) : JanusSessionRequest
