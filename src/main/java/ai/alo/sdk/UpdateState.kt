/*
 * Lists values reported through updateStateChanged: Idle through Installing take 0 to 3, and
 * Failed takes 100.
 */
package ai.alo.sdk

@Suppress("unused")
public enum class UpdateState(val value: Int) {
    Idle(0),
    Downloading(1),
    Downloaded(2),
    Installing(3),
    Failed(100)
}
