/*
 * Holds push-to-talk switches, both on by default, plus WebRTC settings.
 */
package ai.alo.sdk

data class Options(
    var enablePtt: Boolean = true,

    var enablePttWithHeadset: Boolean = true,

    val webRTCOptions: WebRTCOptions = WebRTCOptions(),
)
