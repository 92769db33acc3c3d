/*
 * Serializable hang-up event for a session and sender, carrying a reason string.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class HangUpEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val reason: String
) : JanusHandleEvent
