/*
 * Serializable plugin request that pairs session, handle and transaction ids with a leave body,
 * sent as a Janus "message" unless overridden.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeLeaveRequest(
    val plugin: String,
    override val session_id: Long,
    override val handle_id:Long,
    override val transaction: String,
    val body: AudiobridgeLeaveRequestBody,
    override val janus: String = "message",
    ): JanusPluginRequest
