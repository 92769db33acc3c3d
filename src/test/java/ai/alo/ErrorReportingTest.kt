/*
 * Tests error reporting against a local collector. collecting points the SDK's endpoint system
 * property at the collector for one block, then restores the previous value. messages selects
 * collected message bodies by their bracketed source prefix. The checks are that setRollbarConfig
 * saves its fields and tags later items, that a non-string value is refused with nothing saved,
 * that configure works before the reporter starts, that the JWT stays out of connection logs, and
 * that reconnect waits grow while the broker is down.
 */
package ai.alo

import ai.alo.example.Host
import ai.alo.sdk.Rollbar
import ai.alo.sdk.RollbarConfig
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
    /** Runs [block] with the SDK's error reports going to a local collector. */
    private fun <T> collecting(block: (RollbarCollector) -> T): T = RollbarCollector().use { collector ->
        val previous = System.setProperty("ai.alo.sdk.rollbarEndpoint", collector.url)
        try {
            block(collector)
        } finally {
            // A property that was unset is cleared rather than left pointing at this collector, so
            // later tests see the default endpoint.
            if (previous == null) System.clearProperty("ai.alo.sdk.rollbarEndpoint")
            else System.setProperty("ai.alo.sdk.rollbarEndpoint", previous)
        }
    }

    /** The collected messages of [source] (the SDK's log source). */
    private fun RollbarCollector.messages(source: String) =
        items.mapNotNull { it.obj("data")?.obj("body")?.obj("message")?.str("body") }.filter { it.startsWith("[$source]") }

    @Test
    fun rollbarConfigIsSavedAndItemsReachTheLocalCollector() = collecting { collector ->
        val host = Host()
        // The config is a single JSON object inside the argument array, with all four fields as
        // strings.
        val ok = host.exec("AloPlugin", "setRollbarConfig",
            """[{"environment":"staging","id":"u1","username":"ann","email":"ann@example.org"}]""")
        assertEquals("OK", host.resultsOf(ok).single().status)
        PersistentSettings(host.app).run {
            assertEquals(listOf("staging", "u1", "ann", "ann@example.org"),
                listOf(lastRollbarEnvironment, lastRollbarId, lastRollbarUsername, lastRollbarEmail))
        }
        host.exec("AloPlugin", "stop", "[]")
        // Stopping produces the "[Service] onDestroy" item looked for here; delivery can take a
        // while, hence the 15 s wait.
        assertTrue(host.waitFor(15_000) {
            collector.items.any {
                val data = it.obj("data")!!
                data.str("environment") == "staging" && data.obj("person")?.str("id") == "u1" &&
                    data.obj("body")?.obj("message")?.str("body") == "[Service] onDestroy"
            }
        })
    }

    @Test
    fun nonStringRollbarValueIsRejectedAndNothingSaved() {
        val host = Host()
        val bad = host.exec("AloPlugin", "setRollbarConfig", """[{"environment":"staging","id":7}]""")
        // Refused synchronously, and the environment stays unsaved as well.
        assertEquals(listOf(Host.Result(bad, "ERROR", "\"Invalid Rollbar config\"", false)), host.resultsOf(bad))
        assertEquals(null, PersistentSettings(host.app).lastRollbarEnvironment)
    }

    @Test
    fun configureBeforeTheReporterIsStartedDoesNotCrash() {
        // As in an app process that has not started Rollbar yet (this JVM has, for other tests).
        val notifier = com.rollbar.android.Rollbar::class.java.getDeclaredField("notifier").apply { isAccessible = true }
        val started = notifier.get(null)
        notifier.set(null, null)
        try {
            Rollbar.configure(RollbarConfig("staging", "u1", "ann", "ann@example.org"))
        } finally {
            notifier.set(null, started)
        }
    }

    @Test
    fun theConnectIsReportedWithoutTheJwt() = collecting { collector ->
        Session().use { s ->
            s.connect()
            assertTrue(s.host.waitFor {
                collector.messages("IotCoreClient").any { "Connecting to" in it } &&
                    collector.messages("PersistentWebSocket").any { "/mqtt" in it }
            })
            val sources = listOf("ConnectionsManager", "InServiceTracker", "IotCoreClient", "PersistentWebSocket")
            // The access token s.tokens.first must appear in no message from these four sources.
            assertEquals(listOf<String>(), sources.flatMap { collector.messages(it) }.filter { s.tokens.first in it })
        }
    }

    @Test
    fun whileTheBrokerIsDownTheNotificationsReconnectWaitsGrow() = collecting { collector ->
        Session().use { s ->
            s.connect()
            assertTrue(s.host.waitFor { s.servers.mqtt.subscriptions()["c1-notifications"] != null })
            s.servers.mqtt.close()
            // A message such as "Scheduled reconnect in 1500 ms" yields 1500.
            fun waits() = collector.messages("IotCoreClient").filter { "Scheduled reconnect in" in it }
                .map { it.substringAfter("Scheduled reconnect in ").substringBefore(" ms").toLong() }
            // At least three scheduled reconnects are needed to see the waits grow.
            assertTrue(s.host.waitFor { waits().size >= 3 })
            // 1-2 s, then 2-3 s, then 4-5 s.
            assertTrue(waits().toString(), waits().max() >= 4000)
        }
    }
}
