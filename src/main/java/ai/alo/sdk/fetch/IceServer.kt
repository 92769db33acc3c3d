/*
 * Serializable ICE server entry whose username and credential default to empty strings when
 * omitted.
 */
package ai.alo.sdk.fetch

import kotlinx.serialization.Serializable

@Serializable
internal data class IceServer(
    val url: String,
    val username: String = "",
    val credential: String = ""
)
