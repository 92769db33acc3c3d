// Stands in for the location tracking target (the targetUrl given to startLocationTracking):
// accepts a POST of LocationData JSON at any path with an Authorization header naming a token the
// backend issued (Cognito access token or Alo JWT, "Bearer " optional), and records it.
package ai.alo.stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

class LocationSink(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    data class Post(val path: String, val authorization: String, val body: JsonObject)

    /** Accept any non-empty Authorization header instead of only known tokens. */
    @Volatile var acceptAnyToken = false
    /** The accepted posts, in order. */
    val posts = CopyOnWriteArrayList<Post>()
    private val server = startServer(port, tls) { request ->
        val token = request.bearer()
        val body = request.jsonBody()
        when {
            request.method != "POST" -> jsonResponse(405, mapOf("message" to "POST only"))
            token == null || !acceptAnyToken && backend.validToken(token, kind = null) == null ->
                jsonResponse(401, mapOf("message" to "Unauthorized"))
            body == null || body.obj("device") == null -> jsonResponse(400, mapOf("message" to "LocationData JSON expected"))
            else -> {
                posts += Post(request.path ?: "/", request.getHeader("Authorization")!!, body)
                jsonResponse(200, mapOf("received" to posts.size))
            }
        }
    }

    val port: Int get() = server.port
    /** A targetUrl for location tracking. */
    val url: String = server.baseUrl(if (tls == null) "http" else "https") + "/locations"

    override fun close() = server.shutdown()
}
