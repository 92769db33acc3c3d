package ai.alo.sdk.iot_core

import kotlinx.serialization.Serializable

/**
 * Holds only the message type string; private to this file.
 */
@Serializable
private data class ChannelMessage(
    val type: String
)
