/*
 * Decoded audiobridge changeroom reply: fields missing from the input take their defaults, so
 * error_code stays -1 unless the input supplies it.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeChangeroomReplyData(
    val audiobridge: String,
    val room: String = "", // ROOM ID
    val id: String = "",
    val display: String = "",
    val participants: Array<AudiobridgeParticipant> = arrayOf(),
    val error_code: Int = -1,
    val error: String = "",
)
