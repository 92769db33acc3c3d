/*
 * Serializable join reply wrapper; the defaults let a payload without plugin or data fields still
 * decode.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeJoinReplyPluginData(
    val plugin: String = "",
    val data: AudiobridgeJoinReplyData = AudiobridgeJoinReplyData(),
)
