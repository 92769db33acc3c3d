/*
 * Serializable plugin message that wraps a mute-setting body; callers supply the session, handle
 * and transaction, and janus defaults to "message".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeConfigureRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val body: AudiobridgeConfigureRequestBody,
    override val janus: String = "message"
) : JanusPluginRequest
