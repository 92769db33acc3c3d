package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

////////////////////////
// SPECIFIC REPLIES ////
////////////////////////
@Serializable
data class CreateSessionReply(
    override val janus: String,
    override val transaction: String,
    val data: CreateSessionReplyData,
    override var success: Boolean = false,
) : JanusReply
