/*
 * Pairs a plugin string with nested reply data; any key missing from the input takes its default.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.Serializable

@Serializable
data class AudiobridgeSelfMuteReplyPluginData(

    val plugin: String = "",
    val data: AudiobridgeSelfMuteReplyData = AudiobridgeSelfMuteReplyData()

)
