/*
 * Wraps a self-unmute body with session, handle and transaction ids as one serializable plugin
 * request whose janus field defaults to message.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfUnMuteRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val body: AudiobridgeSelfUnMuteRequestBody,
    override val janus: String = "message"
) : JanusPluginRequest
