/*
 * Serializable Janus handle event; snake_case property names double as JSON keys, with
 * LeavingPluginData as its payload.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class LeavingEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    public val plugindata: LeavingPluginData
) : JanusHandleEvent
