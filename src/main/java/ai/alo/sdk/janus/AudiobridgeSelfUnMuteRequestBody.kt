/*
 * Serializable body whose request field defaults to self-unmute; opaque may be null.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfUnMuteRequestBody(
    val opaque: String?,
    override val request: String = "self-unmute"
) : JanusPluginRequestBody
