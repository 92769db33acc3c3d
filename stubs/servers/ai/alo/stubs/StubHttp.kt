// Shared plumbing of the stand-in servers (not itself a stand-in): JSON helpers, a MockWebServer
// bound to 127.0.0.1 whose dispatcher is a function, and the WebSocket upgrade reply.
package ai.alo.stubs

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Kotlin value (String, Number, Boolean, null, Map, Iterable, JsonElement) to JSON. */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = toJson(linkedMapOf(*pairs)) as JsonObject

fun parseObject(text: String): JsonObject? =
    runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.long(key: String): Long? = str(key)?.toLongOrNull()
fun JsonObject.bool(key: String): Boolean? = str(key)?.toBooleanStrictOrNull()
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

internal fun jsonResponse(code: Int, body: Any?, contentType: String = "application/json"): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", contentType).setBody(toJson(body).toString())

internal fun RecordedRequest.jsonBody(): JsonObject? = parseObject(body.clone().readUtf8())

/** Bearer token of the Authorization header, or the bare header value. */
internal fun RecordedRequest.bearer(): String? =
    getHeader("Authorization")?.trim()?.removePrefix("Bearer")?.trim()?.ifEmpty { null }

/** A MockWebServer on 127.0.0.1:[port] (0 = a free port), over TLS when [tls] is given. */
internal fun startServer(port: Int, tls: StubTls?, handle: (RecordedRequest) -> MockResponse): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            handle(request)
        } catch (e: Exception) {
            jsonResponse(500, mapOf("error" to e.toString()))
        }
    }
    tls?.let { server.useHttps(it.serverSocketFactory, false) }
    server.start(InetAddress.getByName("127.0.0.1"), port)
    return server
}

internal fun MockWebServer.baseUrl(scheme: String): String = "$scheme://127.0.0.1:$port"

/** Accepts a WebSocket upgrade, echoing the first requested subprotocol as servers do. */
internal fun webSocketUpgrade(request: RecordedRequest, listener: WebSocketListener): MockResponse {
    val response = MockResponse().withWebSocketUpgrade(listener)
    request.getHeader("Sec-WebSocket-Protocol")?.let {
        response.setHeader("Sec-WebSocket-Protocol", it.substringBefore(',').trim())
    }
    return response
}
