/*
 * Builds the two-byte MQTT PINGREQ keep-alive packet: the type byte and a zero remaining length.
 */
package ai.alo.sdk.presence

import okio.ByteString

internal class MqttPINGREQ {
    companion object {
        private const val Command: Byte = 12
        val commandType = shl(Command, 4)
        fun build(): ByteString = ByteString.of(commandType, 0)
    }
}
