/*
 * Mutable serializable context carried by each User, holding a parent id.
 */
package ai.alo.sdk.pttmutex

import kotlinx.serialization.Serializable

@Serializable
data class UserContext(var parentId : String = "")
