package ai.alo.sdk

import kotlinx.serialization.Serializable

/**
 * The serializer is generated, and deviceId has no default, so decoding requires it.
 */
@Serializable
data class UserContext(
    // Identifier representing a unique device, or user.
    var deviceId: String,
)
