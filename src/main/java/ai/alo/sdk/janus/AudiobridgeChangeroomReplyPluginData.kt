/*
 * Pairs a plugin name with its changeroom reply data; both fields are required when decoding.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeChangeroomReplyPluginData(
    val plugin: String,
    val data: AudiobridgeChangeroomReplyData
)
