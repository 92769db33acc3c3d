/*
 * Holds an incoming trickle message that carries one ICE candidate for a handle.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class TrickleEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val candidate: InIceCandidate
) : JanusHandleEvent
