/*
 * Module-internal serializable pairing of a plugin name string with its AudiobridgeDataHeader
 * payload.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class AudiobridgePluginDataHeader(
    val plugin: String,
    val data: AudiobridgeDataHeader,
)
