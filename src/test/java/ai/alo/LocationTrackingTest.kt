/*
 * Runs AloPlugin location tracking against a stub Cognito server and a location sink that share
 * one Backend. The init block points the SDK at the stub through a system property, grants fine
 * location and waits for attach, so every test starts attached. start() sends the positional
 * tracking arguments and waits for exactly one result. Fixes injected through the host are
 * expected at the sink as a "device" object. close() stops tracking before it shuts both servers
 * and clears the property.
 */
package ai.alo

import ai.alo.example.Host
import ai.alo.stubs.Backend
import ai.alo.stubs.CognitoServer
import ai.alo.stubs.LocationSink
import ai.alo.stubs.obj
import ai.alo.stubs.str
import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    /**
     * start() sends this refresh token by default. Any other token is unknown to the backend until
     * it is seeded.
     */
    private val backend = Backend().apply { seedCognitoRefreshToken("cognito-rt") }
    private val cognito = CognitoServer(backend)
    private val sink = LocationSink(backend)
    private val host = Host()

    init {
        System.setProperty("ai.alo.sdk.cognitoEndpoint", cognito.url)
        host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val attach = host.exec("AloPlugin", "attach", "[]")
        assertTrue(host.waitFor { host.resultsOf(attach).isNotEmpty() })
    }

    @After
    fun close() {
        host.exec("AloPlugin", "stopLocationTracking", "[]")
        sink.close()
        cognito.close()
        System.clearProperty("ai.alo.sdk.cognitoEndpoint")
    }

    /**
     * Arguments are positional: the refresh token is fourth, then an empty string, the device id,
     * the sink URL and the request JSON last.
     */
    private fun start(refreshToken: String = "cognito-rt", request: String = """{"interval":1000,"smallestDisplacement":10}"""): Host.Result {
        val id = host.exec("AloPlugin", "startLocationTracking",
            """["access-key","secret-key","client-id","$refreshToken","","device-1","${sink.url}",$request]""")
        assertTrue(host.waitFor { host.resultsOf(id).isNotEmpty() })
        return host.resultsOf(id).single()
    }

    private fun postedLatitudes() = sink.posts.map { it.body.obj("device")!!.str("latitude")!!.toDouble() }

    @Test
    fun fixesArePostedWhileTracking() {
        // A string interval is rejected with "Invalid LocationRequest". The same host then accepts
        // a valid request.
        assertEquals("\"Invalid LocationRequest\"", start(request = """{"interval":"often"}""").message)
        assertEquals("OK", start().status)
        host.locationFix(48.85, 2.35, accuracy = 8f)
        assertTrue(host.waitFor { sink.posts.size == 1 })
        val device = sink.posts[0].body.obj("device")!!
        assertEquals(listOf("device-1", "48.85", "2.35", "8.0"), listOf("deviceId", "latitude", "longitude", "accuracy").map { device.str(it) })

        host.exec("AloPlugin", "stopLocationTracking", "[]")
        // Runs the host for two seconds so the stop has been handled before the next fix is
        // injected.
        host.pump(2000)
        host.locationFix(48.86, 2.35)
        // The condition is never true, so this waits the full 1000 ms and gives any late post time
        // to reach the sink before the count is checked.
        host.waitFor(1000) { false }
        assertEquals(1, sink.posts.size)
    }

    @Test
    fun tokenIsRefreshedBeforeItExpires() {
        // With a 4-second token lifetime, the second authentication must arrive within 3.5 s of
        // the first, before the token runs out.
        backend.tokenLifetimeSeconds = 4
        start()
        assertTrue(host.waitFor { cognito.authentications.get() == 1 })
        assertTrue(host.waitFor(3500) { cognito.authentications.get() == 2 })
    }

    @Test
    fun fixIsDroppedWhileRefreshFailsAndTrackingGoesOn() {
        start(refreshToken = "unknown-rt")
        host.locationFix(1.0, 2.0)
        // Waits 1.5 s so the first fix is handled while "unknown-rt" still cannot be refreshed.
        host.waitFor(1500) { false }
        backend.seedCognitoRefreshToken("unknown-rt")
        host.locationFix(3.0, 2.0)
        assertTrue(host.waitFor { sink.posts.isNotEmpty() })
        // Only the fix sent after the token was seeded reaches the sink. The first fix was dropped
        // rather than held back.
        assertEquals(listOf(3.0), postedLatitudes())
    }
}
