/*
 * Encodes an MQTT 3.1.1 CONNECT packet for a client ID, asking for a clean session with no user
 * name, password or will.
 */
package ai.alo.sdk.presence

import java.nio.Buffer
import java.nio.ByteBuffer

import okio.ByteString
import okio.ByteString.Companion.toByteString

internal class MqttCONNECT {
    companion object {
        const val Command: Byte = 1
        private const val ProtocolLevel: Byte = 4
        private const val FlagBit: Byte = 1
        private const val WillQosFlagShift: Int = 3

        val commandType = shl(Command, 4)
        private val maxLength = UByte.MAX_VALUE.toInt() // maximum length of one byte
        /**
         * Protocol name field: a two-byte big-endian length of 4 followed by the ASCII bytes.
         */
        private val protocolName = byteArrayOf(0x00, 0x04) + "MQTT".toByteArray()
        private val userNameFlag = shl(FlagBit, 7) // User Name Flag  (7)
        private val passwordFlag = shl(FlagBit, 6) // Password Flag  (6)
        private val willRetainFlag = shl(FlagBit, 5) // Will Retain    (5)
        private val willFlagFlag = shl(FlagBit, 2) // Will Flag      (2)
        private val cleanSessionFlag = shl(FlagBit, 1) // Clean Session  (1)
        /**
         * Two-byte big-endian keep-alive of 60 seconds.
         */
        private val keepAlive = byteArrayOf(0x00, 0x3c) // positive value -- negative is not allowed
        fun build(clientId: String): ByteString {
            val connectFlags = cleanSessionFlag
            // Sums the variable header and payload; for clientId "abc" it is 6 + 1 + 1 + 2 + 2 + 3
            // = 15, so the buffer holds 17 bytes with the type and length bytes.
            val remainingLength =
                protocolName.size +
                        1 + // protocol level
                        1 + // connect flags
                        keepAlive.size +
                        2 + // client ID length
                        clientId.length
            val buf = ByteBuffer.allocate(1 + 1 + remainingLength)
            buf.put(commandType)
            buf.put(remainingLength.toByte())
            buf.put(protocolName)
            buf.put(ProtocolLevel)
            buf.put(connectFlags)
            buf.put(keepAlive)
            buf.putShort(clientId.length.toShort())
            buf.put(clientId.toByteArray())
            (buf as Buffer).flip()
            return buf.toByteString()
        }
    }
}
