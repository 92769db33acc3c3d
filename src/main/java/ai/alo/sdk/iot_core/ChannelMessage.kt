package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

/**
 * Holds only the message type string.
 */
@Serializable
internal data class ChannelMessage(
    val type: String
)
