/*
 * Serializable payload of four required, non-null strings nested inside StoreForwardMessage.
 */
package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

@Serializable
data class StoreForwardMessageData (
    val signedUrl: String,
    val channelId: String,
    val userId: String,
    val languageCode: String
)
