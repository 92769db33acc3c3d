/*
 * Deserializable audiobridge configure reply; missing keys default to empty strings, and
 * error_code defaults to -1.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeConfigureReplyData(
    val audiobridge: String = "",
    val result: String = "",
    val error_code: Int = -1,
    val error: String = "",
)
