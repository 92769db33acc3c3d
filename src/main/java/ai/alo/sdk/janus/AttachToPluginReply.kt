/*
 * Models a Janus session reply to a plugin attach request, decoded with kotlinx.serialization.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AttachToPluginReply (
    override val janus: String,
    override val session_id: Long,
    override val transaction: String,
    val data: AttachToPluginReplyData = AttachToPluginReplyData(),
    val error: ReplyError = ReplyError(),
    override var success: Boolean = false
        ): JanusSessionReply {}
