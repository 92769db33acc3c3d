/*
 * Defines two settings with fixed Int values; no constant uses 1.
 */
package ai.alo.sdk

@Suppress("unused")
public enum class TTSNotifications(val value: Int) {
    None(0),
    All(2)
}
