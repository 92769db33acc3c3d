/*
 * Serializable envelope pairing a type string with a StoreForwardTTSData payload.
 */
package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

@Serializable
data class StoreForwardTTS(
    val type: String,
    val data: StoreForwardTTSData
)
