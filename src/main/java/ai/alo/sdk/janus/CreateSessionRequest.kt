/*
 * Serializable request that sends a caller-supplied transaction string, with the janus field
 * defaulting to "create".
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateSessionRequest(
    override val transaction: String,
    override val janus: String = "create"
) : JanusRequest
