// Stands in for the store-and-forward service and its object storage (S3): POST
// {storeForwardServer}/upload_signed_url (Bearer JWT, x-alo-* headers, {"fileContentType",
// "fileName"}) -> {"signed_url"} pointing back at this server; PUT to that URL stores the bytes
// (a Content-Type sent must be the fileContentType), GET serves them. A stored recording is
// announced on MQTT topic "channels/{channelId}/storeforward" as a StoreForwardMessage
// ("channel.audio.storeforward").
package ai.alo.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class StoreForwardServer(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    class StoredFile(
        val path: String, val channelId: String, val userId: String, val languageCode: String,
        val parentMessageId: String, val fileName: String, val contentType: String,
    ) {
        @Volatile var bytes: ByteArray? = null
    }

    private val files = ConcurrentHashMap<String, StoredFile>() // path -> file
    /** Files uploaded by clients (announced), in order. */
    val uploads = CopyOnWriteArrayList<StoredFile>()
    private val key = UUID.randomUUID().toString().toByteArray()
    private val server = startServer(port, tls) { request ->
        val url = request.requestUrl!!
        val path = url.encodedPath
        when {
            request.method == "POST" && path.endsWith("/upload_signed_url") -> {
                val token = backend.validToken(request.bearer())
                val body = request.jsonBody()
                val channelId = request.getHeader("x-alo-channel-id") ?: ""
                when {
                    token == null -> jsonResponse(401, mapOf("message" to "Unauthorized"))
                    body == null || body.str("fileName").isNullOrEmpty() || channelId.isEmpty() ->
                        jsonResponse(400, mapOf("message" to "fileName and x-alo-channel-id are required"))
                    else -> {
                        val file = StoredFile(newPath(channelId, body.str("fileName")!!), channelId,
                            request.getHeader("x-alo-user-id")?.ifEmpty { null } ?: token.userId,
                            request.getHeader("x-alo-language-code") ?: "", request.getHeader("x-alo-parent-message-id") ?: "",
                            body.str("fileName")!!, body.str("fileContentType") ?: "application/octet-stream")
                        files[file.path] = file
                        jsonResponse(200, mapOf("signed_url" to signedUrl(file.path)))
                    }
                }
            }
            request.method == "PUT" || request.method == "GET" -> {
                val file = files[path]
                when {
                    file == null || url.queryParameter("signature") != sign(path) -> MockResponse().setResponseCode(403)
                    // As with S3, a PUT must carry the type its URL was signed for.
                    request.method == "PUT" && request.getHeader("Content-Type").let { it != null && it != file.contentType } ->
                        MockResponse().setResponseCode(403)
                    request.method == "PUT" -> {
                        store(file, request.body.readByteArray())
                        MockResponse().setResponseCode(200)
                    }
                    file.bytes == null -> MockResponse().setResponseCode(404)
                    else -> MockResponse().setHeader("Content-Type", file.contentType).setBody(Buffer().write(file.bytes!!))
                }
            }
            else -> jsonResponse(404, mapOf("message" to "Not found"))
        }
    }

    val port: Int get() = server.port
    /** The SDK's storeForwardServer. */
    val url: String = server.baseUrl(if (tls == null) "http" else "https")

    override fun close() = server.shutdown()

    /** Serves [bytes] (e.g. a TTS or notification sound) and returns its GET URL. */
    fun host(bytes: ByteArray, fileName: String = "audio.wav", contentType: String = "audio/wav", channelId: String = "backend"): String {
        val file = StoredFile(newPath(channelId, fileName), channelId, "backend", "", "", fileName, contentType)
        file.bytes = bytes
        files[file.path] = file
        return signedUrl(file.path)
    }

    /** Stores an upload's bytes; the first time, lists it in [uploads] and announces it to the channel. */
    private fun store(file: StoredFile, bytes: ByteArray) {
        val first = file.bytes == null
        file.bytes = bytes
        if (first) {
            uploads += file
            backend.broker?.publish("channels/${file.channelId}/storeforward", jsonOf(
                "type" to "channel.audio.storeforward",
                "data" to mapOf("signedUrl" to signedUrl(file.path), "channelId" to file.channelId,
                    "userId" to file.userId, "languageCode" to file.languageCode),
            ).toString())
        }
    }

    /** [userId]'s app uploads a recording to [channelId] (as through the signed URL); returns its URL. */
    fun upload(channelId: String, userId: String, languageCode: String = "en", bytes: ByteArray = silentWav()): String {
        val file = StoredFile(newPath(channelId, "$userId.wav"), channelId, userId, languageCode, "", "$userId.wav", "audio/wav")
        files[file.path] = file
        store(file, bytes)
        return signedUrl(file.path)
    }

    private fun newPath(channelId: String, fileName: String): String {
        val safe = { s: String -> s.replace(Regex("[^A-Za-z0-9._-]"), "_") }
        return "/files/${safe(channelId)}/${UUID.randomUUID()}/${safe(fileName)}"
    }

    private fun sign(path: String): String = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        .doFinal(path.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun signedUrl(path: String) = "$url$path?signature=${sign(path)}"

    companion object {
        /** A short silent 8 kHz mono WAV, for hosted sounds. */
        fun silentWav(millis: Int = 300): ByteArray {
            val samples = 8 * millis
            return Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ").writeIntLe(16)
                .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
                .writeUtf8("data").writeIntLe(samples * 2).write(ByteArray(samples * 2)).readByteArray()
        }
    }
}
