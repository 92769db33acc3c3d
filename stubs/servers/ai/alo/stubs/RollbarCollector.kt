// Stands in for Rollbar's item API (POST /api/1/item/ with a JSON item whose "access_token" is
// set): records each item and answers as Rollbar does, {"err":0,"result":{"id":null,"uuid"}}; an
// item that is no JSON object or has no access token gets {"err":1,"message"}. The SDK sends here
// when the system property ai.alo.sdk.rollbarEndpoint names [url].
package ai.alo.stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

class RollbarCollector(port: Int = 0) : AutoCloseable {
    /** The accepted items, in order. */
    val items = CopyOnWriteArrayList<JsonObject>()
    private val server = startServer(port, null) { request ->
        val item = request.jsonBody()
        when {
            request.method != "POST" || request.requestUrl!!.encodedPath != "/api/1/item/" ->
                jsonResponse(404, mapOf("err" to 1, "message" to "Not found"))
            item == null || item.str("access_token").isNullOrEmpty() ->
                jsonResponse(400, mapOf("err" to 1, "message" to "Invalid item"))
            else -> {
                items += item
                jsonResponse(200, mapOf("err" to 0, "result" to mapOf("id" to null, "uuid" to item.obj("data")?.str("uuid"))))
            }
        }
    }

    /** The value for ai.alo.sdk.rollbarEndpoint. */
    val url: String = server.baseUrl("http") + "/api/1/item/"

    override fun close() = server.shutdown()
}
