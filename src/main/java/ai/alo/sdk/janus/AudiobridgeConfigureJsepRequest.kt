package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * AudioBridge "configure" plugin message that also carries a JSEP description.
 */
@Serializable
data class AudiobridgeConfigureJsepRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val body: AudiobridgeConfigureRequestBody,
    val jsep: Jsep,
    override val janus: String = "message",
) : JanusPluginRequest
