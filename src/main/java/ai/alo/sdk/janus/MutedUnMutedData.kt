/*
 * Serializable plugin payload whose property names are its JSON keys; room is read as a string.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class MutedUnMutedData(
    val audiobridge: String,
    val room: String,
    val participant: Participant
)
