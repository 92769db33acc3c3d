package ai.alo.sdk.iot_core

import ai.alo.sdk.ConnectArguments as ExternalConnectArguments
import ai.alo.sdk.InternalConnectArguments
import ai.alo.sdk.Log
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.audio.AudioMessageQueue
import ai.alo.sdk.authentication.RefreshTokenRequestData

import android.os.Handler
import android.os.Looper

import java.net.URLEncoder

import kotlinx.serialization.json.Json

import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * The store-and-forward messages of the current channel over MQTT (Paho, MQTT over WebSocket).
 *
 * Connection: wss://{mqttEndpoint}/mqtt?x-amz-customauthorizer-name={authorizerName}
 *             [&tenantId={tenantId}]&serviceName=storeforward&Authorization={JWT}
 * (the Authorization parameter is added by IotCoreClient), client id "{clientId}-storeforward".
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
) : IotCoreClient(LOG_CATEGORY, looper) {

    /**
     * Everything the connection depends on. Both factory forms give equal values for the same
     * channel, so arguments built before the fetch compare equal to those built after it.
     */
    data class ConnectArguments(
        val mqttEndpoint: String,
        val clientId: String,
        val authorizerName: String,
        val tenantId: String,
        val userId: String,
        val deviceId: String,
        val channelId: String,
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
            get() = "channels/$channelId/storeforward"
    }

    companion object {
        private val TAG = Log.Source.StoreForwardNotificationsClient
        private const val LOG_CATEGORY = "StoreForwardNotificationsClient"
        private const val SERVICE_NAME = "storeforward"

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
            connectArguments.channelId ?: "",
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
            connectArguments.channelId ?: "",
            connectArguments.languageCode,
        )

        private fun sameLanguage(a: String, b: String): Boolean =
            a.isEmpty() || b.isEmpty() ||
                a.substringBefore("-").equals(b.substringBefore("-"), ignoreCase = true)
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Messages arrive on Paho's thread and are handled on the looper's, where the message queue's
     * players are made.
     */
    private val handler = Handler(looper)

    @Volatile
    private var connectArguments: ConnectArguments? = null

    /**
     * The channel whose items may be queued, kept across disconnects.
     */
    private var lastChannelId: String? = null

    /**
     * True from connect until disconnect, including while the connection is being (re)made.
     */
    val isActive: Boolean
        get() = connectArguments != null

    fun reconnectWillBeRequired(newConnectArguments: ConnectArguments): Boolean {
        return connectArguments != newConnectArguments
    }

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
        // A message that arrives after a disconnect belongs to the channel left and is dropped.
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
