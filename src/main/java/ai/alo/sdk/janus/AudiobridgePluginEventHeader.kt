package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

/**
 * Audiobridge plugin message
 *
 * {"janus":"event",
 *  "session_id":123456789,
 *  "sender":987654321,
 *  "plugindata":{"plugin":"janus.plugin.audiobridge","data":{"audiobridge":"self-muted","room":1234,"id": 100,"is_muted":true}}
 * }
 */
@Serializable
internal data class AudiobridgePluginEventHeader(
    override val janus: String,
    override val session_id: Long,
    override val sender: Long,
    val plugindata: AudiobridgePluginDataHeader,
) : JanusHandleEvent
