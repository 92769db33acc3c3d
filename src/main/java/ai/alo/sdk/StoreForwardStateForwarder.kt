/*
 * Function object that hands each store-forward state to the manager's callbacks proxy.
 */
package ai.alo.sdk

internal class StoreForwardStateForwarder(
    private val manager: ConnectionsManager,
) : (StoreForwardState) -> Unit {
    override fun invoke(state: StoreForwardState) {
        manager.callbacksProxy.storeForwardStateChanged(state)
    }
}
