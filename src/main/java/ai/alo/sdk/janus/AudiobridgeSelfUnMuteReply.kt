/*
 * Models a Janus plugin reply with session, transaction, error, plugin data and optional jsep,
 * shaped by the JanusPluginReply contract.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input; success starts false and stays writable.
 */
@Serializable
data class AudiobridgeSelfUnMuteReply(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long = 0,
    override val transaction: String,
    val error: ReplyError = ReplyError(),
    val plugindata: AudiobridgeSelfUnMuteReplyPluginData = AudiobridgeSelfUnMuteReplyPluginData(),
    val jsep: Jsep? = null,
    override var success: Boolean = false,
) : JanusPluginReply
