package ai.alo.sdk.presence

/**
 * Shifts a byte left, keeping the low eight bits, as MQTT fixed headers and flags need.
 */
internal fun shl(value: Byte, bitCount: Int): Byte = (value.toInt() shl bitCount).toByte()
