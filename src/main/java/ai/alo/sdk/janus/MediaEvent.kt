/*
 * Serializable JanusHandleEvent implementation carrying a media type string and a receiving flag.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class MediaEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val type: String,
    val receiving: Boolean
): JanusHandleEvent
