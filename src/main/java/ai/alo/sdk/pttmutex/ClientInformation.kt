/*
 * Wire payload that tells the mutex server which channel and user this client is.
 */
package ai.alo.sdk.pttmutex

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientInformation(
    val channelId: String,
    val user: User,
    val action: String = "CLIENT_INFORMATION"
)
