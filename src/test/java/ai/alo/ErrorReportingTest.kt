package ai.alo

import ai.alo.example.Host
import ai.alo.sdk.settings.PersistentSettings
import ai.alo.stubs.RollbarCollector
import ai.alo.stubs.obj
import ai.alo.stubs.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorReportingTest {
    @Test
    fun rollbarConfigIsSavedAndItemsReachTheLocalCollector() = RollbarCollector().use { collector ->
        val previous = System.setProperty("ai.alo.sdk.rollbarEndpoint", collector.url)
        try {
            val host = Host()
            val ok = host.exec("AloPlugin", "setRollbarConfig",
                """[{"environment":"staging","id":"u1","username":"ann","email":"ann@example.org"}]""")
            assertEquals("OK", host.resultsOf(ok).single().status)
            PersistentSettings(host.app).run {
                assertEquals(listOf("staging", "u1", "ann", "ann@example.org"),
                    listOf(lastRollbarEnvironment, lastRollbarId, lastRollbarUsername, lastRollbarEmail))
            }
            host.exec("AloPlugin", "stop", "[]")
            assertTrue(host.waitFor(15_000) {
                collector.items.any {
                    val data = it.obj("data")!!
                    data.str("environment") == "staging" && data.obj("person")?.str("id") == "u1" &&
                        data.obj("body")?.obj("message")?.str("body") == "[Service] onDestroy"
                }
            })
        } finally {
            if (previous == null) System.clearProperty("ai.alo.sdk.rollbarEndpoint")
            else System.setProperty("ai.alo.sdk.rollbarEndpoint", previous)
        }
    }

    @Test
    fun nonStringRollbarValueIsRejectedAndNothingSaved() {
        val host = Host()
        val bad = host.exec("AloPlugin", "setRollbarConfig", """[{"environment":"staging","id":7}]""")
        assertEquals(listOf(Host.Result(bad, "ERROR", "\"Invalid Rollbar config\"", false)), host.resultsOf(bad))
        assertEquals(null, PersistentSettings(host.app).lastRollbarEnvironment)
    }
}
