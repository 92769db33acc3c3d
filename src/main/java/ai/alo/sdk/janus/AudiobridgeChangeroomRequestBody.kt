/*
 * Serializable audiobridge request body whose request field defaults to changeroom; opaque and
 * token may be null.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeChangeroomRequestBody(
    val room: String,
    val display: String,
    val opaque: String?,
    val token: String?,
    val muted: Boolean,
    override val request: String = "changeroom",
) : JanusPluginRequestBody
