/*
 * Holds decoded audiobridge reply fields; any field missing from the input keeps its default, and
 * error_code defaults to -1.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfUnMuteReplyData(
  val audiobridge: String = "",
  val result: String = "",
  val error_code: Int = -1,
  val error: String = "",
)
