// Stands in for the Alo JWT token server: POST {tokenServer}/jwt_refresh
// {"device_id","refresh_token","user_id"} -> {"jwt_token","refresh_token"} for a known refresh
// token (a new pair; the old refresh token stops working), else 401.
package ai.alo.stubs

import java.util.concurrent.atomic.AtomicInteger

class TokenServer(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    /** Number of successful refreshes, for tests. */
    val refreshes = AtomicInteger()
    private val server = startServer(port, tls) { request ->
        val body = request.jsonBody()
        when {
            request.method != "POST" || !request.requestUrl!!.encodedPath.endsWith("/jwt_refresh") ->
                jsonResponse(404, mapOf("message" to "Not found"))
            body == null -> jsonResponse(400, mapOf("message" to "JSON body required"))
            else -> backend.refresh(body.str("refresh_token") ?: "", body.str("user_id") ?: "", body.str("device_id") ?: "")
                ?.let { (jwt, refresh) ->
                    refreshes.incrementAndGet()
                    jsonResponse(200, mapOf("jwt_token" to jwt, "refresh_token" to refresh))
                }
                ?: jsonResponse(401, mapOf("message" to "Invalid refresh token"))
        }
    }

    val port: Int get() = server.port
    /** The SDK's tokenServer. */
    val url: String = server.baseUrl(if (tls == null) "http" else "https")

    override fun close() = server.shutdown()
}
