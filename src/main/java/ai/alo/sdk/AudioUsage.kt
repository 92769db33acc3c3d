/*
 * Two audio usage kinds, each paired with a fixed integer code.
 */
package ai.alo.sdk

enum class AudioUsage(val value: Int) {
    Media(1),
    VoiceCommunication(2)
}
