/*
 * Kotlinx-serializable Janus handle event carrying only the shared header fields, without plugin
 * data.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class WebRtcUpEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
) : JanusHandleEvent
