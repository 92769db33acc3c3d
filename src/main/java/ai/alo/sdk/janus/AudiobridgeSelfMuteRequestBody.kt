/*
 * Plugin request body whose single field, request, defaults to "self-mute".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfMuteRequestBody(
    override val request: String = "self-mute"
) : JanusPluginRequestBody
