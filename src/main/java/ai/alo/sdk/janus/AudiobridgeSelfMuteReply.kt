/*
 * Serializable Janus plugin reply that holds the JanusPluginReply fields plus error, plugindata
 * and an optional jsep.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when sender, error, plugindata, jsep or success are absent, and
 * success stays mutable after decoding.
 */
@Serializable
data class AudiobridgeSelfMuteReply(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long = 0L,
    override val transaction: String,
    val error: ReplyError = ReplyError(),
    val plugindata: AudiobridgeSelfMuteReplyPluginData = AudiobridgeSelfMuteReplyPluginData(),
    val jsep: Jsep? = null,
    override var success: Boolean = false,
) : JanusPluginReply
