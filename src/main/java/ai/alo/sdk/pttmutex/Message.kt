/*
 * Outgoing command payload naming an action and the lock it targets.
 */
package ai.alo.sdk.pttmutex

import kotlinx.serialization.Serializable

@Serializable
internal data class Message(val action: String, val lockId: String)
