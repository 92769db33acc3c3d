/*
 * Serializable notification payload; decoding requires channelId and notificationType, while other
 * missing fields default to empty values.
 */
package ai.alo.sdk.iot_core

import java.util.HashMap

import kotlinx.serialization.Serializable

@Serializable
data class NotificationMessageData(
    val audioUrl: String = "",
    val messageId: String = "",
    val messageContent: String = "",
    val channelId: String,
    val notificationType: String,
    val i18n: HashMap<String, String> = HashMap()
)
