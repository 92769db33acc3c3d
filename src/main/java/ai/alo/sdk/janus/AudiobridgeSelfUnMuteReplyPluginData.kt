/*
 * Pairs a plugin name with its reply data; if the data field is missing, it decodes to all-default
 * values.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfUnMuteReplyPluginData(
  val plugin: String = "",
  val data: AudiobridgeSelfUnMuteReplyData = AudiobridgeSelfUnMuteReplyData()
)
