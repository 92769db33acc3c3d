package ai.alo.sdk.iot_core

import ai.alo.sdk.ConnectArguments as ExternalConnectArguments
import ai.alo.sdk.InternalConnectArguments
import ai.alo.sdk.Log
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.audio.AudioMessageQueue
import ai.alo.sdk.audio.BroadcastAlertSingleton
import ai.alo.sdk.authentication.RefreshTokenRequestData

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.net.URLEncoder

import kotlinx.serialization.json.Json

import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * The user's notifications over MQTT (Paho, MQTT over WebSocket).
 *
 * Connection: wss://{mqttEndpoint}/mqtt?x-amz-customauthorizer-name={authorizerName}
 *             [&tenantId={tenantId}]&serviceName=notifications&Authorization={JWT}
 * (the Authorization parameter is added by IotCoreClient), client id "{clientId}-notifications".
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
) : IotCoreClient(LOG_CATEGORY, looper) {

    /**
     * Everything the connection depends on. Both factory forms give equal values for the same user,
     * so arguments built before the fetch compare equal to those built after it.
     */
    data class ConnectArguments(
        val mqttEndpoint: String,
        val clientId: String,
        val authorizerName: String,
        val tenantId: String,
        val userId: String,
        val deviceId: String,
        val languageCode: String,
    ) {
        val serverUrl: String
            get() {
                val encode: (String) -> String = { s -> URLEncoder.encode(s, "UTF-8") }
                var url = "wss://$mqttEndpoint/mqtt?x-amz-customauthorizer-name=${encode(authorizerName)}"
                if (tenantId.isNotEmpty()) {
                    url += "&tenantId=${encode(tenantId)}"
                }
                return "$url&serviceName=$SERVICE_NAME"
            }

        val mqttClientId: String
            get() = "$clientId-$SERVICE_NAME"

        val topic: String
            get() = "users/$userId/notifications"
    }

    companion object {
        private val TAG = Log.Source.NotificationsClient
        private const val LOG_CATEGORY = "NotificationsClient"
        private const val SERVICE_NAME = "notifications"

        @Suppress("FunctionName")
        fun MakeConnectArguments(
            connectArguments: ExternalConnectArguments,
            presenceConnectArguments: PresenceConnectArguments
        ) = ConnectArguments(
            presenceConnectArguments.mqttEndpoint,
            presenceConnectArguments.clientId,
            presenceConnectArguments.authorizerName,
            presenceConnectArguments.tenantId,
            connectArguments.userId,
            connectArguments.deviceId,
            connectArguments.languageCode,
        )

        @Suppress("FunctionName")
        fun MakeConnectArguments(
            connectArguments: InternalConnectArguments,
            presenceConnectArguments: PresenceConnectArguments
        ) = ConnectArguments(
            presenceConnectArguments.mqttEndpoint,
            presenceConnectArguments.clientId,
            presenceConnectArguments.authorizerName,
            presenceConnectArguments.tenantId,
            connectArguments.userId,
            connectArguments.deviceId,
            connectArguments.languageCode,
        )
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Messages arrive on Paho's thread and are handled on the looper's, where the message queue's
     * players are made.
     */
    private val handler = Handler(looper)

    @Volatile
    private var connectArguments: ConnectArguments? = null

    fun reconnectWillBeRequired(newConnectArguments: ConnectArguments): Boolean {
        return connectArguments != newConnectArguments
    }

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
        this.connectArguments = connectArguments
        connect(
            connectArguments.serverUrl,
            connectArguments.mqttClientId,
            RefreshTokenRequestData(connectArguments.userId, connectArguments.deviceId)
        )
    }

    override fun disconnect() {
        connectArguments = null
        super.disconnect()
    }

    override fun onConnected() {
        val connectArguments = connectArguments ?: return
        try {
            subscribe(connectArguments.topic, QOS.AtLeastOnce)
            Log.i(TAG, "Subscribed to \"${connectArguments.topic}\"")
        } catch (e: Exception) {
            Log.e(TAG, "Subscribe to \"${connectArguments.topic}\" failed", e)
        }
    }

    override fun onMessage(topic: String?, message: MqttMessage?) {
        val payload = message?.payload?.let { String(it, Charsets.UTF_8) } ?: return
        handler.post { handleMessage(topic, payload) }
    }

    private fun handleMessage(topic: String?, payload: String) {
        // A message that arrives after a disconnect belongs to the old user and is dropped.
        val connectArguments = connectArguments ?: return
        if (topic != connectArguments.topic) {
            return
        }
        val type = try {
            json.decodeFromString(ChannelMessage.serializer(), payload).type
        } catch (e: Exception) {
            Log.w(TAG, "Undecodable message on \"$topic\": ${e.message}")
            return
        }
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
