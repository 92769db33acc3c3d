/*
 * Incoming server answer: action, lock id and the resulting lock status.
 */
package ai.alo.sdk.pttmutex

import kotlinx.serialization.Serializable

@Serializable
internal data class Reply(val action: String, val lockId: String, val lockStatus: String)
