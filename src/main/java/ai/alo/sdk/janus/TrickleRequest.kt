/*
 * Outgoing trickle request that sends one ICE candidate on a plugin handle, with janus defaulting
 * to "trickle".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class TrickleRequest (
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val candidate: OutIceCandidate,
    override val janus: String = "trickle"
) : JanusPluginRequest
