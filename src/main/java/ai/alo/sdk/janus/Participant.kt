/*
 * Serializable value pairing a participant id with its display text; both fields are required when
 * decoding.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class Participant(val id: String, val display: String)
