/*
 * Wraps a Paho asynchronous MQTT client so that a subclass can connect, subscribe and receive
 * messages, reconnecting after failures. connect stores the token-bearing URL and client id, then
 * internalConnect creates a client and starts an async connect. Success resets the retry count and
 * calls onConnected. A failed connect or a lost connection goes to internalDisconnected, which
 * closes the client, calls onDisconnected and, while autoReconnect is set, schedules another
 * attempt on the handler's looper. disconnect clears autoReconnect and the URL, so attempts
 * already scheduled do nothing.
 */
package ai.alo.sdk.iot_core

import ai.alo.sdk.Log
import ai.alo.sdk.authentication.Authenticator
import ai.alo.sdk.authentication.RefreshTokenRequestData
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

open class IotCoreClient(private val logCategory: String, looper: Looper) {

    internal var serverUrl: String? = null
    internal var unAuthServerUrl: String? = null
    private var clientId = ""
    private var mqttClient: MqttAsyncClient? = null
    /**
     * Delayed reconnect attempts run on the thread of the looper passed to the constructor.
     */
    private val handler = Handler(looper)
    private var autoReconnect = false
    /**
     * Counts attempts scheduled since the last successful connect and sets the backoff exponent.
     */
    private var connectRetries = 0
    internal var refreshTokenRequestData: RefreshTokenRequestData? = null


    companion object {
        val TAG = Log.Source.IotCoreClient
    }

    enum class QOS(val value: Int) { AtMostOnce(0), AtLeastOnce(1), ExactlyOnce(2) }

    private val connectListiner = object : IMqttActionListener {

        override fun onSuccess(asyncActionToken: IMqttToken?) {
            Log.i(TAG, logCategory, "Connected")
            Log.i(TAG, logCategory,"!!! +++ IOT Connected")
            connectRetries = 0
            onConnected()
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            Log.e(TAG, logCategory, "Connect failed with \"$exception\".")
            // Blocks this callback until a fresh token is fetched, then rebuilds serverUrl from
            // the unauthenticated URL. The next internalConnect reads serverUrl again, so the
            // retry uses the new token.
            if(refreshTokenRequestData != null) {
                runBlocking {
                    val response = Authenticator.getNewJwtToken(refreshTokenRequestData!!)
                    Log.d(TAG,  "!!! +++ onFailure getNewJwtToken result ${response != null}")
                    serverUrl = serverUrlWithAuthToken(unAuthServerUrl.toString())
                }
            }
            internalDisconnected()
        }
    }

    private val mqttCallback = object : MqttCallback {

        override fun connectionLost(cause: Throwable?) {
            Log.d(TAG, logCategory, "Disconnected with \"$cause\".")
            internalDisconnected()
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            onMessage(topic, message)
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
        }

    }

    // Exponential backoff (capped at 2^6 s) plus up to one second of random jitter; each scheduled
    // attempt doubles the next wait until a connect succeeds
    private fun scheduleReconnect() {
        // For example, connectRetries 0 gives 1000 ms, 3 gives 8000 ms, and 6 or more gives 64000
        // ms, each before jitter.
        val delay = (1 shl Math.min(connectRetries, 6)) * 1000L
        val delayJitter = Random.nextLong(0L, 1000L)
        val delayWithJitter = delay + delayJitter
        connectRetries += 1
        Log.i(TAG, logCategory, "Scheduled reconnect in $delayWithJitter ms")
        // autoReconnect is checked only when the delay ends, so a disconnect() made in the
        // meantime cancels the attempt.
        handler.postDelayed({ if (autoReconnect) internalConnect() }, delayWithJitter)

    }

    private fun internalDisconnected() {
        closeMqttClient()
        onDisconnected()
        if (autoReconnect) {
            scheduleReconnect()
        }
    }

    private fun internalConnect() {

        // Returns after disconnect() has cleared the URL. It also returns while a client still
        // exists, so overlapping attempts never build a second client; closeMqttClient must clear
        // the reference first.
        val serverUrl = serverUrl ?: return
        if (mqttClient != null) {
            return
        }
        Log.i(TAG, logCategory, "Connecting to \"$unAuthServerUrl\"")
        // Session state is kept in memory only and is lost when the client is closed.
        val mqttClient = MqttAsyncClient(serverUrl, clientId, MemoryPersistence())
        this.mqttClient = mqttClient
        mqttClient.setCallback(mqttCallback)
        val options = MqttConnectOptions()
        options.isCleanSession = true
        mqttClient.connect(null, connectListiner)

    }

    private fun closeMqttClient() {
        val mqttClient = mqttClient ?: return
        try {
            // Errors are only logged; the reference is cleared either way. A client that is no
            // longer connected refuses disconnect, and is closed all the same.
            try {
                mqttClient.disconnect(0)
            } finally {
                mqttClient.close()
            }
        }
        catch(e: Exception){Log.e(TAG, "Error Disconnecting MQTTClient: ${e.message}")}
        this.mqttClient = null
    }

    internal fun serverUrlWithAuthToken(serverUrl: String) : String{
       // Joins the URL-encoded current JWT with '&', so the given URL is expected to carry a query
       // string already.
       return serverUrl + "&Authorization=" + URLEncoder.encode(Authenticator.currentJwtToken.toString(), "UTF-8")
    }

    protected fun connect(serverUrl: String, clientId: String, refreshTokenRequestData: RefreshTokenRequestData) {
        if (serverUrl.isBlank() || clientId.isBlank())
            return

        val newServerUrlWithToken = serverUrlWithAuthToken(serverUrl)
        // The comparison uses the token-bearing URL. The same base URL and id with a changed token
        // still counts as new and forces a reconnect.
        if (this.serverUrl == newServerUrlWithToken && this.clientId == clientId)
            return
        
        // Clears any existing client so that internalConnect's null check lets the new connect
        // proceed.
        closeMqttClient()
        autoReconnect = true
        this.serverUrl = newServerUrlWithToken
        this.unAuthServerUrl = serverUrl
        this.clientId = clientId
        this.refreshTokenRequestData = refreshTokenRequestData
        internalConnect()
    }

    open fun disconnect() {
        autoReconnect = false
        this.serverUrl = null
        this.clientId = ""
        closeMqttClient()
    }

    protected fun subscribe(topic: String, qos: QOS) {
        // Does nothing when there is no client. The reference is set when a connect attempt
        // starts, not only after it succeeds.
        val mqttClient = mqttClient ?: return
        mqttClient.subscribe(topic, qos.value)
    }

    /**
     * These hooks are called from the MQTT client's callbacks, not on the handler's looper.
     */
    open fun onConnected() {

    }

    open fun onDisconnected() {

    }

    open fun onMessage(topic: String?, message: MqttMessage?) {

    }
}
