package ai.alo

import ai.alo.example.Host
import ai.alo.sdk.audio.AudioMessageQueue
import ai.alo.sdk.audio.AudioUploader
import ai.alo.stubs.Backend
import ai.alo.stubs.StubServers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Cordova host with the stand-in servers and one user, and the arguments the JS side passes to
 * connect. The servers start first: they install the TLS trust the SDK's clients are built with.
 */
class Session(val channelId: String = "ops", channel: Backend.Channel = Backend.Channel("Ops")) : AutoCloseable {
    val servers = StubServers().apply { backend.setChannel(channelId, channel) }
    val host = Host()
    val tokens = servers.newUser("u1", "d1")

    fun connectArgs(vararg overrides: Pair<String, Any?>) = JSONObject(mapOf(
        "mediaServiceApiServer" to servers.apiServerUrl, "channelId" to channelId, "languageCode" to "en-US",
        "deviceId" to "d1", "userId" to "u1", "userName" to "User One", "jwtAccessToken" to tokens.first,
        "refreshToken" to tokens.second, "tokenServer" to servers.tokenServer, "teamId" to "t1",
    ) + overrides)

    val presenceArgs = JSONObject(mapOf(
        "mqttEndpoint" to servers.mqttEndpoint, "clientId" to "c1", "authorizerName" to "auth", "tokenKey" to "Token",
        "tokenValue" to tokens.first, "tenantId" to "tenant",
    ))

    fun exec(action: String, vararg args: Any?) = host.exec("AloPlugin", action, JSONArray(args).toString())

    /** The values a keep-callback registration has received, in order. */
    fun events(callbackId: String) = host.resultsOf(callbackId).map { it.message }

    fun connect(args: JSONObject = connectArgs()) = exec("connect", args, presenceArgs)

    /** A POST to the backend's admin hook, as the run script makes it (see AdminServer). */
    fun admin(path: String, vararg body: Pair<String, Any?>) = OkHttpClient().newCall(Request.Builder()
        .url(servers.adminUrl + path).post(JSONObject(mapOf(*body)).toString().toRequestBody()).build()).execute().close()

    override fun close() {
        // The process-wide uploader ends each upload on the main looper, which the next test's
        // host no longer runs: a test that ends on an upload lets it finish first.
        val uploading = AudioUploader::class.java.getDeclaredField("isFileUploading").apply { isAccessible = true }
        host.waitFor { !uploading.getBoolean(null) }
        exec("stop", false)
        servers.close()
        // A process-wide queue: the next test is a new app process.
        AudioMessageQueue.clearAll()
        AudioMessageQueue.setPTTInProgress(false, resume = false)
    }
}
