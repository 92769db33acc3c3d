/*
 * Kotlinx-serializable Janus handle event whose payload uses the same plugin data type as the
 * muted case.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
internal data class UnMutedEvent(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val plugindata: MutedUnMutedPluginData,
) : JanusHandleEvent
