package ai.alo.sdk.presence

import okio.ByteString.Companion.decodeHex
import org.junit.Assert.assertEquals
import org.junit.Test

class MqttPacketsTest {
    @Test
    fun connectCarriesTheClientIdWithItsLengthPrefix() {
        // Fixed header, remaining length 15, "MQTT" level 4, clean session, keep-alive 60, "abc".
        assertEquals("100f00044d5154540402003c0003616263".decodeHex(), MqttCONNECT.build("abc"))
        assertEquals("c000".decodeHex(), MqttPINGREQ.build())
    }
}
