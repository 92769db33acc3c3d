/*
 * Serializable pair of the plugin string and its LeavingData payload.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class LeavingPluginData(
    val plugin: String,
    val data: LeavingData
)
