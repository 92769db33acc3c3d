/*
 * Serializable request for a Janus plugin, carrying an audiobridge changeroom body; janus defaults
 * to "message".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming them changes the wire format.
 */
@Serializable
data class AudiobridgeChangeroomRequest(
    val plugin: String,
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val body: AudiobridgeChangeroomRequestBody,
    override val janus: String = "message"
) : JanusPluginRequest
