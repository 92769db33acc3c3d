package ai.alo.sdk.iot_core

import ai.alo.sdk.Log
import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.authentication.RefreshTokenRequestData

import android.os.Handler
import android.os.Looper

import java.net.URLEncoder

import kotlinx.serialization.json.Json

import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * An [IotCoreClient] on one topic of one MQTT service (Paho, MQTT over WebSocket).
 *
 * Connection: wss://{mqttEndpoint}/mqtt?x-amz-customauthorizer-name={authorizerName}
 *             [&tenantId={tenantId}]&serviceName={serviceName}&Authorization={JWT}
 * (the Authorization parameter is added by IotCoreClient), client id "{clientId}-{serviceName}".
 * The topic is subscribed at-least-once on connecting, and each message on it is handed to
 * [handleMessage] with its "type" on the looper's thread, where the message queue's players are
 * made.
 */
internal abstract class TopicClient(
    private val tag: Log.Source,
    logCategory: String,
    looper: Looper
) : IotCoreClient(logCategory, looper) {

    /**
     * Everything the connection depends on. The factories of both argument forms give equal values
     * for the same user and channel, so arguments built before the fetch compare equal to those
     * built after it.
     */
    data class ConnectArguments(
        val serviceName: String,
        val mqttEndpoint: String,
        val clientId: String,
        val authorizerName: String,
        val tenantId: String,
        val userId: String,
        val deviceId: String,
        val channelId: String,
        val languageCode: String,
    ) {
        constructor(
            serviceName: String,
            presenceConnectArguments: PresenceConnectArguments,
            userId: String,
            deviceId: String,
            channelId: String,
            languageCode: String,
        ) : this(
            serviceName,
            presenceConnectArguments.mqttEndpoint,
            presenceConnectArguments.clientId,
            presenceConnectArguments.authorizerName,
            presenceConnectArguments.tenantId,
            userId,
            deviceId,
            channelId,
            languageCode,
        )

        val serverUrl: String
            get() {
                val encode: (String) -> String = { s -> URLEncoder.encode(s, "UTF-8") }
                var url = "wss://$mqttEndpoint/mqtt?x-amz-customauthorizer-name=${encode(authorizerName)}"
                if (tenantId.isNotEmpty()) {
                    url += "&tenantId=${encode(tenantId)}"
                }
                return "$url&serviceName=$serviceName"
            }

        val mqttClientId: String
            get() = "$clientId-$serviceName"
    }

    protected val json = Json { ignoreUnknownKeys = true }

    /**
     * Messages arrive on Paho's thread and are handled on the looper's.
     */
    private val handler = Handler(looper)

    @Volatile
    protected var connectArguments: ConnectArguments? = null

    protected abstract fun topic(connectArguments: ConnectArguments): String

    protected abstract fun handleMessage(connectArguments: ConnectArguments, type: String, payload: String)

    fun reconnectWillBeRequired(newConnectArguments: ConnectArguments): Boolean {
        return connectArguments != newConnectArguments
    }

    /**
     * Connects with arguments that [reconnectWillBeRequired] found new, after a disconnect.
     */
    protected fun connectWith(connectArguments: ConnectArguments) {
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
        val topic = topic(connectArguments)
        try {
            subscribe(topic, QOS.AtLeastOnce)
            Log.i(tag, "Subscribed to \"$topic\"")
        } catch (e: Exception) {
            Log.e(tag, "Subscribe to \"$topic\" failed", e)
        }
    }

    override fun onMessage(topic: String?, message: MqttMessage?) {
        val payload = message?.payload?.let { String(it, Charsets.UTF_8) } ?: return
        handler.post { dispatchMessage(topic, payload) }
    }

    private fun dispatchMessage(topic: String?, payload: String) {
        // A message that arrives after a disconnect belongs to the user or channel left and is
        // dropped.
        val connectArguments = connectArguments ?: return
        if (topic != topic(connectArguments)) {
            return
        }
        val type = try {
            json.decodeFromString(ChannelMessage.serializer(), payload).type
        } catch (e: Exception) {
            Log.w(tag, "Undecodable message on \"$topic\": ${e.message}")
            return
        }
        handleMessage(connectArguments, type, payload)
    }
}
