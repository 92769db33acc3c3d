/*
 * Immutable bundle of the settings passed around for one connection; as a data class it gets value
 * equality and copy, and only playPausePTTEnabled can be reassigned after construction, while
 * several server, room and token fields may be null.
 */
package ai.alo.sdk

data class InternalConnectArguments(
    val deviceId: String,
    val userId: String,
    val userName: String,
    val ttsNotifications: TTSNotifications,
    val apiServerUrl: String,
    val jwtAccessToken: String,
    val pttMutexUrl: String?,
    val mediaServerUrl: String?,
    val iceServers: List<IceServer>,
    val languageCode: String,
    val channelId: String?,
    val isIntercom: Boolean,
    val ttsRoomId: String?,
    val roomId: String?,
    val token: String?,
    val isStoreForward: Boolean,
    val storeForwardRequiresMutex: Boolean,
    val storeForwardServer: String?,
    val teamId: String,
    var playPausePTTEnabled: Boolean
    )
