package ai.alo.sdk

/**
 * Every flag defaults to null, so callers set only the ones they need.
 */
data class WebRTCOptions(
    // Enable echo cancellation.
    var echoCancellation: Boolean? = null,

    // Enable auto gain control.
    var autoGainControl: Boolean? = null,

    // Enable noise suppression.
    var noiseSuppression: Boolean? = null,

    // Enable high-pass filter.
    var highpassFilter: Boolean? = null
)
