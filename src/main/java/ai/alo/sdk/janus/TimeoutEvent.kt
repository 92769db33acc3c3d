/*
 * Serializable session-level event with no sender, holding only type and session id.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class TimeoutEvent(
    override val janus: String,
    override val session_id: Long,
) : JanusEvent
