/*
 * Serializable janus field plus a transaction that decoding treats as optional.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class JanusMessageHeader(
    override val janus: String,
    val transaction: String = ""
) : JanusMessage
