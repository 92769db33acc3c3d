/*
 * Serializable shape that decodes only an audiobridge string field.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class AudiobridgeDataHeader(
    val audiobridge: String,
)
