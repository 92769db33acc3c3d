/*
 * Serializable record of one ICE candidate, holding sdpMid, sdpMLineIndex and candidate text, all
 * required with no defaults.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class OutIceCandidate(
    val sdpMid: String,
    val sdpMLineIndex: Int,
    val candidate: String
)
