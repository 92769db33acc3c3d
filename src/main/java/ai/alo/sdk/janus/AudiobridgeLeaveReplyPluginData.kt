/*
 * Pairs a plugin name with the leave reply, defaulting absent data to an empty reply.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeLeaveReplyPluginData(
    val plugin: String = "",
    val data: AudiobridgeLeaveReplyData = AudiobridgeLeaveReplyData()
)
