/*
 * Holds a decoded audiobridge leave reply; absent sender, error, plugindata or success fields fall
 * back to their defaults.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * The success field is a var starting at false, so it can be set after decoding.
 */
@Serializable
data class AudiobridgeLeaveReply(
    override val janus : String,
    override val session_id : Long,
    override val sender : Long = 0,
    override val transaction : String,
    val error : ReplyError = ReplyError(),
    val plugindata : AudiobridgeLeaveReplyPluginData = AudiobridgeLeaveReplyPluginData(),
    override var success:Boolean = false
) : JanusPluginReply
