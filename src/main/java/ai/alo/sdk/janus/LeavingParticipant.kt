/*
 * Serializable record holding a participant's string id, display name and muted flag.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class LeavingParticipant(
    val id: String,
    val display: String,
    val muted: Boolean,
)
