/*
 * Checks setOptions. A string where enablePtt takes a boolean gets one non-keeping ERROR "Invalid
 * Options", while a boolean enablePtt with nested webRTCOptions is answered OK.
 */
package ai.alo

import ai.alo.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun setOptionsRejectsNonBooleanAndAcceptsValidOptions() {
        val host = Host()
        val bad = host.exec("AloPlugin", "setOptions", """[{"enablePtt":"yes"}]""")
        assertEquals(listOf(Host.Result(bad, "ERROR", "\"Invalid Options\"", false)), host.resultsOf(bad))
        val good = host.exec("AloPlugin", "setOptions", """[{"enablePtt":true,"webRTCOptions":{"echoCancellation":false}}]""")
        assertEquals("OK", host.resultsOf(good).single().status)
    }
}
