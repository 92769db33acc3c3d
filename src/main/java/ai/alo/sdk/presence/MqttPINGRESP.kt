/*
 * Checks whether a frame is exactly an MQTT PINGRESP: two bytes, the PINGRESP type byte, then a
 * zero remaining length; any other frame gives false.
 */
package ai.alo.sdk.presence

import okio.ByteString

internal class MqttPINGRESP {
    companion object {
        private const val Command: Byte = 13
        val commandType = shl(Command, 4)
        fun parse(message: ByteString): Boolean {
            if (message.size != 2) {
                return false
            }
            if (message[0] != commandType) {
                return false
            }
            if (message[1] != 0.toByte()) {
                return false
            }
            return true
        }
    }
}
