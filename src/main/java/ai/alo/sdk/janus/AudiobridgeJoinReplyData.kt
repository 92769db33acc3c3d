package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Janus AudioBridge join reply data.
 *
 * @param audiobridge: audiobridge
 * @param room:        room id/name
 * @param id:          AudioBridge room session id
 * @param display:     user display name
 * @param participants: room participants array
 */
@Serializable
data class AudiobridgeJoinReplyData(
    val audiobridge: String = "",
    val room: String = "",
    val id: String = "",
    val display: String = "",
    val participants: Array<AudiobridgeParticipant> = emptyArray(),
    val error_code: Int = 0,
    val error: String = ""
)
