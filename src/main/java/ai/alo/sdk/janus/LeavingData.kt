/*
 * Serializable data pairing an audiobridge value and room string with a LeavingParticipant.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class LeavingData(
    val audiobridge: String,
    val room: String,
    val participant: LeavingParticipant,
)
