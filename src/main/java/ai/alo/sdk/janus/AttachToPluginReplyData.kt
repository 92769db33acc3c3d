/*
 * Holds the id from an attach reply's data; a missing id decodes as 0L.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AttachToPluginReplyData (
    val id: Long = 0L
)
