/*
 * Carries the settings for one connection and derives the chat and TTS room names from the channel
 * and language. Both room ids are set once at construction, and isValid checks the required
 * strings.
 */
package ai.alo.sdk

data class ConnectArguments(
    val apiServerUrl: String,
    val storeForwardServer: String?,
    val channelId: String?,
    val languageCode: String,
    val deviceId: String,
    val userId: String,
    val userName: String,
    val ttsNotifications: TTSNotifications,
    val jwtAccessToken: String,
    val isStoreForward: Boolean,
    val storeForwardRequiresMutex: Boolean,
    val teamId: String,
    val serviceBootEnabled: Boolean,
    val refreshToken: String,
    val tokenServer: String,
    var playPausePTTEnabled: Boolean,

    ) {

    /**
     * Null or empty channel gives null; otherwise only the language part before the first hyphen
     * is kept, so "en-US" with channel "42" gives "en.42", and an empty language gives "42".
     */
    val roomId: String? =
        if (channelId.isNullOrEmpty())
            null
        else
            if (languageCode.isEmpty())
                channelId
            else
                "${languageCode.substringBefore("-")}.$channelId"

    /**
     * Same rule with a "tts." prefix: "en-US" and "42" give "tts.en.42".
     */
    val ttsRoomId: String? =
        if (channelId.isNullOrEmpty())
            null
        else
            if (languageCode.isEmpty())
                "tts.$channelId"
            else
                "tts.${languageCode.substringBefore("-")}.$channelId"

    /**
     * Since a non-empty languageCode is required here, the empty-language branches above only
     * occur for arguments that fail this check.
     */
    fun isValid(): Boolean {
        return apiServerUrl.isNotEmpty() &&
                (channelId == null || channelId.isNotEmpty()) &&// A null channelId is allowed, an empty one is not
                languageCode.isNotEmpty() &&
                deviceId.isNotEmpty() &&
                userId.isNotEmpty() &&
                userName.isNotEmpty() &&
                jwtAccessToken.isNotEmpty()
    }
}
