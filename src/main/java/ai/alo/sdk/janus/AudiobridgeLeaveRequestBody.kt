/*
 * Serializable plugin request body whose request field defaults to "leave", so it needs no
 * constructor arguments.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeLeaveRequestBody(
    override val request: String = "leave",
): JanusPluginRequestBody
