/*
 * Runs an MQTT presence session over a persistent WebSocket: connect stores the arguments and
 * opens a wss URL built from them, then onConnected sends CONNECT with the stored client ID and
 * starts a ping loop. Incoming frames are sorted by first byte, and each connection state change
 * is mapped to PresenceState for onStateChanged.
 */
package ai.alo.sdk.presence

import ai.alo.sdk.PresenceConnectArguments
import ai.alo.sdk.PresenceState
import ai.alo.sdk.helpers.PersistentWebSocket

import android.os.Looper

import okio.ByteString

import java.net.URLEncoder

class PresenceClient(
    looper: Looper,
    private val onStateChanged: (PresenceState) -> Unit = {}):
    PersistentWebSocket("PresenceClient", looper, timeoutSeconds = 5, subprotocol = "mqtt", null) {
    private var connectArguments: PresenceConnectArguments? = null
    // Reports the mapped state, so Disconnecting reaches the callback as Disconnected.
    override fun connectionStateChanged(
        state: ConnectionState,
        oldState: ConnectionState) {
        onStateChanged(getState())
    }

    fun getState(): PresenceState {
        return when (connectionState) {
            ConnectionState.Disconnected -> PresenceState.Disconnected
            ConnectionState.Connecting -> PresenceState.Connecting
            ConnectionState.Connected -> PresenceState.Connected
            ConnectionState.Disconnecting -> PresenceState.Disconnected
        }
    }

    private var pingScheduled = false
    private fun mqttPing() {
        // Only one ping runnable may be pending; repeated calls from onConnected return here until
        // it fires.
        if (pingScheduled) {
            return
        }
        val intervalSeconds: UInt = 5u
        val intervalMilliseconds: Long = intervalSeconds.toLong() * 1000
        handler.postDelayed({
            // Cleared before the state check, so after the loop stops a later onConnected can
            // start a new one.
            pingScheduled = false
            if (getState() != PresenceState.Connected) {
                return@postDelayed
            }
            send(MqttPINGREQ.build())
            // Rescheduling after each send pings every 5 seconds while Connected.
            mqttPing()
        }, intervalMilliseconds)
        pingScheduled = true
    }

    override fun onConnected() {
        super.onConnected()
        // With no arguments stored there is no client ID, so no CONNECT is sent and no ping loop
        // starts.
        val connectArguments = this.connectArguments ?: return
        send(MqttCONNECT.build(connectArguments.clientId))
        mqttPing()
    }

    override fun onMessage(bytes: ByteString) {
        // Frames too short for a fixed header are dropped before the type byte is read.
        if (bytes.size < 2) {
           return
        }
        if (bytes[0] == MqttCONNACK.commandType) {
            val mqttCONNACK = MqttCONNACK.parse(bytes)
            val returnCode = mqttCONNACK?.returnCode ?: return
            when (returnCode) {
                MqttCONNACK.Accepted -> {}
                MqttCONNACK.UnacceptableProtocolVersion -> {}
                MqttCONNACK.IdentifierRejected -> {}
                MqttCONNACK.ServerUnavailable -> {}
                MqttCONNACK.BadUserNameOrPassword -> {}
                else -> {}
            }
        } else if (bytes[0] == MqttPINGRESP.commandType) {
            // The ping response has been received (0xD0 0x00).
        } else {
            return
        }
    }

    override fun disconnect() {
        super.disconnect()
    }

    fun reconnectWillBeRequired(newConnectArguments: PresenceConnectArguments): Boolean {
        // Compared with equals, and connectArguments starts null, so the first call returns true.
        return connectArguments != newConnectArguments
    }

    fun connect(connectArguments: PresenceConnectArguments) {
        if (!reconnectWillBeRequired(connectArguments)) {
            return
        }
        // The old socket is closed before the new arguments are stored and the base connect opens
        // a URL built from them.
        disconnect()
        this.connectArguments = connectArguments
        
        // Each value, and tokenKey used as a parameter name, is form-encoded as UTF-8.
        val encode: (String) -> String = { s -> URLEncoder.encode(s, "UTF-8") }
        var url = "wss://${connectArguments.mqttEndpoint}/mqtt?" +
                "clientId=${encode(connectArguments.clientId)}&" +
                "x-amz-customauthorizer-name=${encode(connectArguments.authorizerName)}&" +
                "${encode(connectArguments.tokenKey)}=${encode(connectArguments.tokenValue)}"
        if (connectArguments.tenantId.isNotEmpty()) {
            url += "&tenantId=${encode(connectArguments.tenantId)}"
        }
        if (connectArguments.serviceName.isNotEmpty()) {
            url += "&serviceName=${encode(connectArguments.serviceName)}"
        }
        connect(url)
    }

    private companion object {
        const val TAG = "PresenceClient"
    }
}
