/*
 * Serializable wrapper pairing a plugin name string with its AnnouncementData payload.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementPluginData(
    val plugin: String,
    val data: AnnouncementData
)
