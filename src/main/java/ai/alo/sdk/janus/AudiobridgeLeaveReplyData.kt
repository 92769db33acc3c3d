/*
 * Audiobridge leave reply fields; defaults make absent keys decode as empty strings or zero.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeLeaveReplyData(
    val audiobridge: String = "",
    val room: String = "",
    val id: String = "",
    val error_code: Int = 0,
    val error: String = "",
)
