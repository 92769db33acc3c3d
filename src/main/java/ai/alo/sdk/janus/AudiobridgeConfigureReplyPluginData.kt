/*
 * Wraps the plugin name and the configure reply data; missing data deserializes as an all-default
 * reply.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeConfigureReplyPluginData(
    val plugin: String = "",
    val data: AudiobridgeConfigureReplyData = AudiobridgeConfigureReplyData(),
)
