/*
 * Tests the GalmerioPlugin actions through a Robolectric Cordova host. Each softkey registration
 * keeps its callback and gets one "OK" per press, and the center text lands on the VzwSoftkeyBar
 * instance. After a reset, the center registration ends with a "detached" error. A second test
 * sets the class-level VzwSoftkeyBar.deviceAbsent flag so that every register and set-text action
 * answers "Not compatible device". It restores the flag in finally, because the flag is not tied
 * to any one host.
 */
package ai.alo

import ai.alo.example.Host
import com.cybemex.basicphone.view.VzwSoftkeyBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalmerioPluginTest {
    @Test
    fun softkeyPressesReachTheirCallbacksUntilReset() {
        val host = Host()
        // Ids come back in left, center, right order, so index 1 below is the center key, the same
        // index pressSoftkey and getSoftkeyText use.
        val callbacks = listOf("left", "center", "right").map { host.exec("GalmerioPlugin", "${it}SoftkeyCallback", "[]") }
        (0..2).forEach { host.pressSoftkey(it) }
        callbacks.forEach { assertEquals(listOf(Host.Result(it, "OK", "\"OK\"", true)), host.resultsOf(it)) }

        val text = host.exec("GalmerioPlugin", "setCenterSoftkeyText", """["Talk"]""")
        assertEquals("OK", host.resultsOf(text).single().status)
        assertEquals("Talk", VzwSoftkeyBar.getInstance(host.activity).getSoftkeyText(1))

        host.exec("GalmerioPlugin", "resetCenterSoftkeyCallback", "[]")
        host.pressSoftkey(1)
        // The press after the reset adds no second OK. The center registration's last result is an
        // ERROR "detached" that no longer keeps the callback, which makes two results in all.
        assertEquals(Host.Result(callbacks[1], "ERROR", "\"detached\"", false), host.resultsOf(callbacks[1]).last())
        assertEquals(2, host.resultsOf(callbacks[1]).size)
    }

    @Test
    fun withoutSoftkeyBarRegisterAndSetTextAnswerNotCompatible() {
        VzwSoftkeyBar.deviceAbsent = true
        try {
            val host = Host()
            for (key in listOf("Left", "Center", "Right")) {
                // Both the callback registration and the set-text action are tried for each of the
                // three keys, each with the same one-element argument list.
                for (action in listOf("${key.lowercase()}SoftkeyCallback", "set${key}SoftkeyText")) {
                    val id = host.exec("GalmerioPlugin", action, """["x"]""")
                    assertEquals(listOf(Host.Result(id, "ERROR", "\"Not compatible device\"", false)), host.resultsOf(id))
                }
            }
        } finally {
            VzwSoftkeyBar.deviceAbsent = false
        }
    }
}
