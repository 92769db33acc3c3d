/*
 * Serializable JanusHandleEvent whose plugindata field nests the plugin name and its
 * AnnouncementData payload.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementStartedEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val plugindata: AnnouncementPluginData
): JanusHandleEvent
