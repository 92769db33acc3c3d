/*
 * Serializable object holding one completed flag, which is true unless set otherwise.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class OutCompletedIceCandidate(
    val completed: Boolean = true
)
