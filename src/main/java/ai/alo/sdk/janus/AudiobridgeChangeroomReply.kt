/*
 * Holds the envelope fields, error and plugin data of a plugin reply, decodable with
 * kotlinx.serialization.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Defaults let error and success be absent when decoding, and success is a var, so it can change
 * afterwards.
 */
@Serializable
internal data class AudiobridgeChangeroomReply(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    override val transaction: String,
    val error: ReplyError = ReplyError(),
    val plugindata: AudiobridgeChangeroomReplyPluginData,
    override var success: Boolean = false
) : JanusPluginReply
