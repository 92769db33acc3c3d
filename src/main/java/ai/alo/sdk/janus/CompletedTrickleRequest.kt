/*
 * Serializable plugin request that sends one candidate for a session and handle, with janus
 * defaulting to "trickle".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys, so renaming a property changes the serialized field.
 */
@Serializable
internal data class CompletedTrickleRequest(
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val candidate: OutCompletedIceCandidate,
    override val janus: String = "trickle",
) : JanusPluginRequest
