// Stands in for the Alo API server's connect-arguments endpoint (ConnectArgumentsFetcher):
// GET {apiServerUrl}/connect?channelId&userId&userName&deviceId&languageCode&teamId with
// "Authorization: Bearer <jwt>" (a JWT the backend issued or was seeded with, else 401). The reply
// is built from the request and the backend's URLs and per-channel settings.
package ai.alo.stubs

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ConnectArgumentsServer(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    data class Fetch(val userId: String, val channelId: String, val languageCode: String, val teamId: String)

    /** Every successful fetch, for tests. */
    val fetches = CopyOnWriteArrayList<Fetch>()
    private val server = startServer(port, tls) { request ->
        val url = request.requestUrl!!
        val token = backend.validToken(request.bearer())
        when {
            request.method != "GET" || !url.encodedPath.endsWith("/connect") -> jsonResponse(404, mapOf("message" to "Not found"))
            token == null -> jsonResponse(401, mapOf("message" to "Unauthorized"))
            url.queryParameter("channelId").isNullOrEmpty() -> jsonResponse(400, mapOf("message" to "channelId is required"))
            else -> {
                val q = { name: String -> url.queryParameter(name) ?: "" }
                val channelId = q("channelId")
                val language = q("languageCode").substringBefore("-")
                val room = if (language.isEmpty()) channelId else "$language.$channelId"
                val channel = backend.channel(channelId)
                fetches += Fetch(q("userId"), channelId, q("languageCode"), q("teamId"))
                jsonResponse(200, mapOf(
                    "token" to "room-" + UUID.randomUUID(),
                    "mediaServer" to backend.janusUrl,
                    "mutexServer" to backend.mutexUrl,
                    "iceServers" to backend.iceServers,
                    "channel" to mapOf(
                        "name" to channel.name,
                        "teamName" to channel.teamName,
                        "type" to channel.type,
                        "isIntercom" to channel.isIntercom,
                        "aloChannelId" to channelId,
                        "audioChannelId" to room,
                        "ttsChannelId" to "tts.$room",
                        "videoRoomId" to "video.$channelId",
                    ),
                    "serviceType" to channel.serviceType,
                    "storeForwardServer" to backend.storeForwardUrl,
                ))
            }
        }
    }

    val port: Int get() = server.port
    /** The SDK's apiServerUrl (mediaServiceApiServer). */
    val url: String = server.baseUrl(if (tls == null) "http" else "https")

    override fun close() = server.shutdown()
}
