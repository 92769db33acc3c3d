/*
 * Serializable holder of the janus, session_id and sender fields for handle events.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class JanusHandleEventHeader(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long
) : JanusHandleEvent
