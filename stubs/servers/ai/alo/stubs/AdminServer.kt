// Stands in for the operator side of the Alo backend: a small JSON-over-HTTP hook through which a
// script triggers what the real backend would. All requests are POST with a JSON body except
// GET /state[?keys=<name>,...] (only those parts of the state):
//   /announcement/start {room, fileId?} -> {room, fileId}     /announcement/stop {room, fileId?}
//   /notify {userId, channelId, type: "audio"|"urgent"|<message type>, audioUrl?, messageId?,
//            messageContent?, i18n?}                         (NotificationMessage to the user)
//   /storeforward/tts {channelId, languageCode, excludeUserId?, onlyUserId?, signedUrl?}
//   /storeforward/upload {channelId, userId, languageCode?} -> {signedUrl}  (another member's recording)
//   /floor/take {channelId, userId?, userName?} -> {acquired}  /floor/release {channelId}
//   /publish {topic, payload}                                 (any MQTT message)
package ai.alo.stubs

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AdminServer(private val stubs: StubServers, port: Int = 0) : AutoCloseable {
    private val server = startServer(port, null) { request ->
        val path = request.requestUrl!!.encodedPath.trimEnd('/')
        val body = request.jsonBody() ?: JsonObject(emptyMap())
        if (request.method == "GET" && path == "/state") {
            val keys = request.requestUrl!!.queryParameter("keys")?.split(",")
            return@startServer jsonResponse(200, state().filterKeys { keys == null || it in keys })
        }
        if (request.method != "POST") return@startServer jsonResponse(404, mapOf("error" to "POST $path expected"))
        fun need(key: String) = body.str(key) ?: throw IllegalArgumentException("missing \"$key\"")
        try {
            jsonResponse(200, when (path) {
                "/announcement/start" -> mapOf("room" to need("room"),
                    "fileId" to stubs.janus.startAnnouncement(need("room"), body.str("fileId") ?: "ann-" + UUID.randomUUID()))
                "/announcement/stop" -> mapOf("stopped" to stubs.janus.stopAnnouncement(need("room"), body.str("fileId")))
                "/notify" -> {
                    val type = when (val t = need("type")) {
                        "audio" -> "channel.audio.notification"
                        "urgent" -> "channel.broadcast.urgent.alert"
                        else -> t
                    }
                    val audioUrl = body.str("audioUrl") ?: if (type == "channel.audio.notification")
                        stubs.storeForward.host(StoreForwardServer.silentWav()) else ""
                    publish("users/${need("userId")}/notifications", jsonOf("type" to type, "data" to mapOf(
                        "audioUrl" to audioUrl,
                        "messageId" to (body.str("messageId") ?: UUID.randomUUID().toString()),
                        "messageContent" to (body.str("messageContent") ?: ""),
                        "channelId" to (body.str("channelId") ?: ""),
                        "notificationType" to type,
                        "i18n" to (body.obj("i18n") ?: emptyMap<String, String>()),
                    )))
                }
                "/storeforward/tts" -> publish("channels/${need("channelId")}/storeforward", jsonOf(
                    "type" to "channel.audio.storeforward.tts", "data" to mapOf(
                        "signedUrl" to (body.str("signedUrl") ?: stubs.storeForward.host(StoreForwardServer.silentWav(), "tts.wav")),
                        "channelId" to need("channelId"),
                        "languageCode" to (body.str("languageCode") ?: ""),
                        "excludeUserId" to body.str("excludeUserId"),
                        "onlyUserId" to body.str("onlyUserId"),
                    )))
                "/storeforward/upload" -> mapOf("signedUrl" to
                    stubs.storeForward.upload(need("channelId"), need("userId"), body.str("languageCode") ?: "en"))
                "/floor/take" -> mapOf("acquired" to stubs.mutex.takeFloor(need("channelId"),
                    body.str("userId") ?: "admin", body.str("userName") ?: body.str("userId") ?: "admin"))
                "/floor/release" -> mapOf("released" to stubs.mutex.releaseFloor(need("channelId")))
                "/publish" -> publish(need("topic"), body["payload"] ?: JsonPrimitive(""))
                else -> return@startServer jsonResponse(404, mapOf("error" to "unknown admin path $path"))
            })
        } catch (e: IllegalArgumentException) {
            jsonResponse(400, mapOf("error" to e.message))
        }
    }

    val port: Int get() = server.port
    val url: String = server.baseUrl("http")

    override fun close() = server.shutdown()

    private fun publish(topic: String, payload: Any): Map<String, Any> {
        val text = (payload as? JsonPrimitive)?.takeIf { it.isString }?.content ?: payload.toString()
        stubs.mqtt.publish(topic, text)
        return mapOf("topic" to topic, "payload" to text)
    }

    private fun state() = mapOf(
        "rooms" to stubs.janus.rooms().mapValues { (_, ps) -> ps.map { mapOf("id" to it.id, "display" to it.display, "muted" to it.muted, "setup" to it.setup) } },
        "floors" to stubs.mutex.floors(),
        "mutexClients" to stubs.mutex.clients(),
        "mqttSubscriptions" to stubs.mqtt.subscriptions(),
        "uploads" to stubs.storeForward.uploads.map { mapOf("channelId" to it.channelId, "userId" to it.userId, "fileName" to it.fileName, "size" to (it.bytes?.size ?: 0)) },
        "locations" to stubs.location.posts.map { it.body },
    )
}
