/*
 * Serializable plugin request that carries session, handle and transaction ids along with a join
 * body.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeJoinRequest(
    val plugin: String,
    override val session_id: Long,
    override val handle_id: Long,
    override val transaction: String,
    val body: AudiobridgeJoinRequestBody,
    override val janus: String = "message",
) : JanusPluginRequest
