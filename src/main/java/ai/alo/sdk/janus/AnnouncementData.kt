/*
 * Serializable record of three required strings; the serialized key for file_id is spelled exactly
 * as the property.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementData(
    val audiobridge: String,
    val room: String,
    val file_id: String
)
