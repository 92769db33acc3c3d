/*
 * Serializable session description pairing a type string with SDP text.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class Jsep(val type: String, val sdp: String)
