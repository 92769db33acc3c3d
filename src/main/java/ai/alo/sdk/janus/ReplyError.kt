/*
 * Serializable error pairing a numeric code with reason text; either field, if absent when
 * decoding, takes its default.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class ReplyError(val code: Long = 0, val reason: String = "")
