/*
 * Holds a decoded audiobridge configure reply: fields with defaults may be missing from the input,
 * jsep may be null, and success stays mutable after decoding.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeConfigureReply(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long = 0,

    override val transaction: String,
    val error: ReplyError = ReplyError(),

    val plugindata: AudiobridgeConfigureReplyPluginData = AudiobridgeConfigureReplyPluginData(),
    val jsep: Jsep? = null,

    override var success: Boolean = false
) : JanusPluginReply
