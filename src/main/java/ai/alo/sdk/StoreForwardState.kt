/*
 * Lists three states reported through storeForwardStateChanged, each with a fixed Int value.
 */
package ai.alo.sdk

public enum class StoreForwardState(val value: Int) {
    Idle(0),
    Recording(1),
    Unavailable(2)
}
