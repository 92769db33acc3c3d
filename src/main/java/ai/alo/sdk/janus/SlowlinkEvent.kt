/*
 * Serializable handle-level event carrying a media name, an uplink flag and a lost count.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class SlowlinkEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val media: String,
    val uplink: Boolean,
    val lost: Long,
) : JanusHandleEvent
