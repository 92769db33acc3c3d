/*
 * Serializable Janus plugin message that sends a self-mute body to the given session and handle.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfMuteRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val body: AudiobridgeSelfMuteRequestBody,
    override val janus: String = "message",
) : JanusPluginRequest
