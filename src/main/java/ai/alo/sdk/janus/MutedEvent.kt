/*
 * Decodes a Janus handle event carrying plugin data; kotlinx.serialization uses the property names
 * as JSON keys.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class MutedEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val plugindata: MutedUnMutedPluginData
): JanusHandleEvent
