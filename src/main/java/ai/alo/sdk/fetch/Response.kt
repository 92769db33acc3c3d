/*
 * Holds a decoded response: a token, several server strings, ICE servers, a channel and a service
 * type.
 */
package ai.alo.sdk.fetch

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
internal data class Response(
    val token: String,
    val mediaServer: String,
    val mutexServer: String,
    val iceServers: List<IceServer>,
    val channel: Channel,
    val serviceType: String,
    val storeForwardServer: String,
)
