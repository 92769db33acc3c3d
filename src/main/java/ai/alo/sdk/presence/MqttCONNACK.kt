/*
 * Decodes the four-byte MQTT CONNACK packet a broker sends after CONNECT into its return code and
 * session-present bit, returning null for anything else; the companion constants name the return
 * codes.
 */
package ai.alo.sdk.presence

import kotlin.experimental.and

import okio.ByteString

internal class MqttCONNACK(
    val returnCode: Int,
    val sessionPresent: Boolean) {
    companion object {
        private const val Command: Byte = 2
        val commandType = shl(Command, 4)
        /**
         * Example: bytes commandType, 2, 1, 0 give returnCode 0 (Accepted) with sessionPresent
         * true.
         */
        fun parse(message: ByteString): MqttCONNACK? {
            if (message.size != 4) {
                return null
            }
            if (message[0] != commandType) {
                return null
            }
            if (message[1] != 2.toByte()) {
                return null
            }
            val sessionPresent = (message[2] and 1) == 1.toByte()
            return MqttCONNACK(message[3].toInt(), sessionPresent)
        }
        const val Accepted = 0
        const val UnacceptableProtocolVersion = 1
        const val IdentifierRejected = 2
        const val ServerUnavailable = 3
        const val BadUserNameOrPassword = 4
        const val NotAuthorized = 5
    }
}
