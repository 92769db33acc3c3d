/*
 * Serializable pairing of a plugin name string with its MutedUnMutedData payload; both fields are
 * required.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class MutedUnMutedPluginData (
	val plugin: String,
	val data: MutedUnMutedData
)
