/*
 * Serializable envelope pairing a type string with its NotificationMessageData payload.
 */
package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

@Serializable
data class NotificationMessage(
    val type: String,
    val data: NotificationMessageData,
)
