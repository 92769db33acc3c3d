/*
 * Serializable channel record with its type, intercom flag and audio, TTS and video room IDs;
 * name, team name and TTS ID may be null.
 */
package ai.alo.sdk.fetch

import kotlinx.serialization.Serializable

@Serializable
internal data class Channel(
    val name: String?,
    val teamName: String?,
    val type: String,
    val isIntercom: Boolean,
    val aloChannelId: String,
    val audioChannelId: String,
    val ttsChannelId: String?,
    val videoRoomId: String
)
