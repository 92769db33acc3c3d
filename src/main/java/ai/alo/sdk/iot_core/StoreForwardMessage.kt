/*
 * Serializable envelope pairing a type string with a StoreForwardMessageData payload.
 */
package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

@Serializable
data class StoreForwardMessage(
    val type: String,
    val data: StoreForwardMessageData
)
