/*
 * Serializable plugin body that carries only the muted flag; request defaults to "configure"
 * unless a caller overrides it.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeConfigureRequestBody(
    val muted: Boolean,
    override val request: String = "configure"
): JanusPluginRequestBody
