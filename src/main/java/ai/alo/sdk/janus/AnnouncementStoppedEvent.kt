/*
 * Serializable Janus handle event that pairs the shared session and sender identifiers with an
 * announcement plugin payload.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementStoppedEvent(
  override val janus: String,
  override val session_id: Long,
  override val sender: Long,
  val plugindata: AnnouncementPluginData
) : JanusHandleEvent
