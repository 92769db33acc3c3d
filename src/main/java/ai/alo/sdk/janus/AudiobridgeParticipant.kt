/*
 * Serializable participant record, where talking defaults to true whenever decoded input omits
 * that field.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeParticipant(
    val id: String,
    val display: String,
    val setup: Boolean,
    val muted: Boolean,
    val talking: Boolean = true,
)
