/*
 * Holds four reply fields decoded with kotlinx.serialization; any key missing from the input takes
 * its default.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfMuteReplyData(
    val audiobridge: String = "",
    val result: String = "",
    val error_code: Int = -1,
    val error: String = ""
)
