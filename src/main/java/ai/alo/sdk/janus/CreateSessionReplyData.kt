/*
 * Decodes a reply payload that carries one numeric id.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionReplyData(
    val id: Long
)
