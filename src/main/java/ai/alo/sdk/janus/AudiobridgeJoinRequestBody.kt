/*
 * Serializable audiobridge join request body with room, display name, optional opaque/token/pin,
 * mute flag and request defaulting to "join".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeJoinRequestBody(
  val room: String,
  val display: String,
  val opaque: String?,
  val token: String?,
  val pin: String?,
  val muted: Boolean,
  override val request: String = "join"
) : JanusPluginRequestBody
