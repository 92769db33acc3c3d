/*
 * Serializable incoming ICE candidate whose fields all have defaults, so messages that omit some
 * of them still decode.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class InIceCandidate(
    val sdpMid: String = "",
    val sdpMLineIndex: Int = 0,
    val candidate: String = "",
    val completed: Boolean = false,
)
