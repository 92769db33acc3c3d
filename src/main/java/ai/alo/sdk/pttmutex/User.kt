/*
 * Kotlinx-serializable record of one user: device, identity, display name, audio room and language
 * tag.
 */
package ai.alo.sdk.pttmutex

import kotlinx.serialization.Serializable

@Serializable
data class User (val deviceId : String,
                 val id : String,
                 val name : String,
                 val audioRoomId : String,
                 val bcp47LanguageTag : String,
                 var context : UserContext)
