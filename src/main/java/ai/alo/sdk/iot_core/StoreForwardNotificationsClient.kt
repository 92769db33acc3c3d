package ai.alo.sdk.iot_core

import ai.alo.sdk.ConnectArguments as ExternalConnectArguments
import ai.alo.sdk.InternalConnectArguments
import ai.alo.sdk.Log
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.audio.AudioMessageQueue

import android.os.Looper

/**
 * The store-and-forward messages of the current channel over MQTT, service name "storeforward"
 * (see [TopicClient]).
 *
 * Topic: "channels/{channelId}/storeforward", subscribed at-least-once. Each payload's "type" is
 * one of AudioMessageQueue's MESSAGE_TYPE_*:
 * - MESSAGE_TYPE_STORE_FORWARD_RECORDING: a [StoreForwardMessage]; data.signedUrl is queued unless
 *   data.userId is this user (own recording) or data.languageCode is another language.
 * - MESSAGE_TYPE_STORE_FORWARD_TTS: a [StoreForwardTTS]; data.signedUrl is queued unless
 *   data.excludeUserId is this user, data.onlyUserId names someone else, or data.languageCode is
 *   another language.
 * Languages compare by the part before the first "-", as the room names do ("en-US" ~ "en").
 * Messages for another channel and other types are ignored. Queued items play in arrival order and
 * wait while this user talks (ConnectionsManager pauses the queue during store-forward talk); on
 * connecting to another channel the items of the previous one still queued are dropped.
 */
internal class StoreForwardNotificationsClient(
    looper: Looper
) : TopicClient(TAG, LOG_CATEGORY, looper) {

    companion object {
        private val TAG = Log.Source.StoreForwardNotificationsClient
        private const val LOG_CATEGORY = "StoreForwardNotificationsClient"
        private const val SERVICE_NAME = "storeforward"

        @Suppress("FunctionName")
        fun MakeConnectArguments(
            connectArguments: ExternalConnectArguments,
            presenceConnectArguments: PresenceConnectArguments
        ) = ConnectArguments(SERVICE_NAME, presenceConnectArguments, connectArguments.userId,
            connectArguments.deviceId, connectArguments.channelId ?: "", connectArguments.languageCode)

        @Suppress("FunctionName")
        fun MakeConnectArguments(
            connectArguments: InternalConnectArguments,
            presenceConnectArguments: PresenceConnectArguments
        ) = ConnectArguments(SERVICE_NAME, presenceConnectArguments, connectArguments.userId,
            connectArguments.deviceId, connectArguments.channelId ?: "", connectArguments.languageCode)

        private fun sameLanguage(a: String, b: String): Boolean =
            a.isEmpty() || b.isEmpty() ||
                a.substringBefore("-").equals(b.substringBefore("-"), ignoreCase = true)
    }

    override fun topic(connectArguments: ConnectArguments) = "channels/${connectArguments.channelId}/storeforward"

    /**
     * The channel whose items may be queued, kept across disconnects.
     */
    private var lastChannelId: String? = null

    /**
     * True from connect until disconnect, including while the connection is being (re)made.
     */
    val isActive: Boolean
        get() = connectArguments != null

    fun connect(connectArguments: ConnectArguments) {
        // Equal arguments leave the existing (or reconnecting) connection untouched.
        if (!reconnectWillBeRequired(connectArguments)) {
            return
        }
        disconnect()
        // Items of another channel that are still queued are dropped on joining a new one.
        if (lastChannelId != null && lastChannelId != connectArguments.channelId) {
            AudioMessageQueue.clearByType(AudioMessageQueue.MESSAGE_TYPE_STORE_FORWARD_RECORDING)
            AudioMessageQueue.clearByType(AudioMessageQueue.MESSAGE_TYPE_STORE_FORWARD_TTS)
        }
        lastChannelId = connectArguments.channelId
        if (connectArguments.mqttEndpoint.isEmpty() || connectArguments.channelId.isEmpty()) {
            Log.w(TAG, "No MQTT endpoint or channel, store-forward notifications are not connected")
            return
        }
        connectWith(connectArguments)
    }

    override fun handleMessage(connectArguments: ConnectArguments, type: String, payload: String) {
        val audioUrl: String = try {
            when (type) {
                AudioMessageQueue.MESSAGE_TYPE_STORE_FORWARD_RECORDING -> {
                    val data = json.decodeFromString(StoreForwardMessage.serializer(), payload).data
                    when {
                        data.channelId != connectArguments.channelId -> return
                        data.userId == connectArguments.userId -> {
                            Log.d(TAG, "Own store-forward message skipped")
                            return
                        }
                        !sameLanguage(data.languageCode, connectArguments.languageCode) -> return
                        else -> data.signedUrl
                    }
                }
                AudioMessageQueue.MESSAGE_TYPE_STORE_FORWARD_TTS -> {
                    val data = json.decodeFromString(StoreForwardTTS.serializer(), payload).data
                    when {
                        data.channelId != connectArguments.channelId -> return
                        data.excludeUserId == connectArguments.userId -> {
                            Log.d(TAG, "Store-forward TTS excluding this user skipped")
                            return
                        }
                        data.onlyUserId != null && data.onlyUserId != connectArguments.userId -> return
                        !sameLanguage(data.languageCode, connectArguments.languageCode) -> return
                        else -> data.signedUrl
                    }
                }
                else -> {
                    Log.d(TAG, "Message of type \"$type\" ignored")
                    return
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Undecodable $type message: ${e.message}")
            return
        }
        if (audioUrl.isEmpty()) {
            Log.w(TAG, "Message of type \"$type\" without signedUrl ignored")
            return
        }
        AudioMessageQueue.add(AudioMessageQueue.AudioMessage(type, audioUrl))
        AudioMessageQueue.startPlayingMessages()
    }
}
