/*
 * Serializable hang-up reply whose mutable success flag defaults to false unless set.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class HangUpReply(
    override val janus: String,
    override val session_id: Long,
    override val transaction: String,
    override var success: Boolean = false
) : JanusSessionReply
