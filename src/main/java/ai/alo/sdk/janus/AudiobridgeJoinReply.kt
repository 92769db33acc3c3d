/*
 * Decoded join reply, where sender, error and plugindata fall back to defaults so replies missing
 * them still decode.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * success is mutable because the join handler sets it after decoding.
 */
@Serializable
internal data class AudiobridgeJoinReply(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long = 0,
    override val transaction: String,
    val error: ReplyError = ReplyError(),
    val plugindata: AudiobridgeJoinReplyPluginData = AudiobridgeJoinReplyPluginData(),
    override var success: Boolean = false,
) : JanusPluginReply
