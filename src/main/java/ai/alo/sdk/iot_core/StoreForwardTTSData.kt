/*
 * Serializable record of a signed URL, channel and language code, with two optional user IDs that
 * default to null.
 */
package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

@Serializable
data class StoreForwardTTSData(
    val signedUrl: String,
    val channelId: String,
    val languageCode: String,
    val excludeUserId: String? = null,
    val onlyUserId: String? = null
)
