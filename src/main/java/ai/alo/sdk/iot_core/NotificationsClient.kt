package ai.alo.sdk.iot_core

import ai.alo.sdk.ConnectArguments as ExternalConnectArguments
import ai.alo.sdk.InternalConnectArguments
import ai.alo.sdk.Log
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.audio.AudioMessageQueue
import ai.alo.sdk.audio.BroadcastAlertSingleton

import android.content.Context
import android.os.Looper

/**
 * The user's notifications over MQTT, service name "notifications" (see [TopicClient]).
 *
 * Topic: "users/{userId}/notifications", subscribed at-least-once. Each payload is a
 * [NotificationMessage] JSON object whose "type" is one of AudioMessageQueue's MESSAGE_TYPE_*:
 * - MESSAGE_TYPE_AUDIO_NOTIFICATION: data.audioUrl is queued in AudioMessageQueue and played in
 *   turn (after any talk in progress).
 * - MESSAGE_TYPE_URGENT_BROADCAST_ALERT: the message queue is cleared so nothing plays over the
 *   alert, then BroadcastAlertSingleton plays it (once per data.messageId) with data.messageContent,
 *   or its translation data.i18n[language] for the user's language when there is one.
 * Other types are ignored.
 */
internal class NotificationsClient(
    private val context: Context,
    looper: Looper
) : TopicClient(TAG, LOG_CATEGORY, looper) {

    companion object {
        private val TAG = Log.Source.NotificationsClient
        private const val LOG_CATEGORY = "NotificationsClient"
        private const val SERVICE_NAME = "notifications"

        // The channel is left out, so changing channels keeps this connection.
        @Suppress("FunctionName")
        fun MakeConnectArguments(
            connectArguments: ExternalConnectArguments,
            presenceConnectArguments: PresenceConnectArguments
        ) = ConnectArguments(SERVICE_NAME, presenceConnectArguments, connectArguments.userId,
            connectArguments.deviceId, "", connectArguments.languageCode)

        @Suppress("FunctionName")
        fun MakeConnectArguments(
            connectArguments: InternalConnectArguments,
            presenceConnectArguments: PresenceConnectArguments
        ) = ConnectArguments(SERVICE_NAME, presenceConnectArguments, connectArguments.userId,
            connectArguments.deviceId, "", connectArguments.languageCode)
    }

    override fun topic(connectArguments: ConnectArguments) = "users/${connectArguments.userId}/notifications"

    fun connect(connectArguments: ConnectArguments) {
        // Equal arguments leave the existing (or reconnecting) connection untouched.
        if (!reconnectWillBeRequired(connectArguments)) {
            return
        }
        disconnect()
        if (connectArguments.mqttEndpoint.isEmpty() || connectArguments.userId.isEmpty()) {
            Log.w(TAG, "No MQTT endpoint or user, notifications are not connected")
            return
        }
        connectWith(connectArguments)
    }

    override fun handleMessage(connectArguments: ConnectArguments, type: String, payload: String) {
        when (type) {
            AudioMessageQueue.MESSAGE_TYPE_AUDIO_NOTIFICATION -> {
                val notification = decode(payload) ?: return
                if (notification.data.audioUrl.isEmpty()) {
                    Log.w(TAG, "Audio notification without audioUrl ignored")
                    return
                }
                Log.d(TAG, "Audio notification for channel ${notification.data.channelId}")
                AudioMessageQueue.add(
                    AudioMessageQueue.AudioMessage(type, notification.data.audioUrl)
                )
                AudioMessageQueue.startPlayingMessages()
            }
            AudioMessageQueue.MESSAGE_TYPE_URGENT_BROADCAST_ALERT -> {
                val notification = decode(payload) ?: return
                val data = notification.data
                val content = data.i18n[connectArguments.languageCode]
                    ?: data.i18n[connectArguments.languageCode.substringBefore("-")]
                    ?: data.messageContent
                Log.d(TAG, "Urgent broadcast alert ${data.messageId} for channel ${data.channelId}")
                // Nothing queued may play over the alert.
                AudioMessageQueue.clearAll()
                BroadcastAlertSingleton.getInstance(context.applicationContext ?: context)
                    .playAlert(data.messageId, content)
            }
            else -> Log.d(TAG, "Message of type \"$type\" ignored")
        }
    }

    private fun decode(payload: String): NotificationMessage? = try {
        json.decodeFromString(NotificationMessage.serializer(), payload)
    } catch (e: Exception) {
        Log.w(TAG, "Undecodable notification: ${e.message}")
        null
    }
}
