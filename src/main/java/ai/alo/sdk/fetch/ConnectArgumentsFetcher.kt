package ai.alo.sdk.fetch

import ai.alo.sdk.ConnectArguments
import ai.alo.sdk.InternalConnectArguments
import ai.alo.sdk.Log
import ai.alo.sdk.TTSNotifications
import ai.alo.sdk.authentication.Authenticator

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches what the SDK needs to join a channel from the API server.
 *
 * Wire shape:
 *   GET {apiServerUrl}/connect?channelId=…&userId=…&userName=…&deviceId=…&languageCode=…&teamId=…
 *   Authorization: Bearer {current JWT}
 *   Accept: application/json
 * A 2xx reply carries a JSON object decoded as [Response]:
 *   {"token", "mediaServer", "mutexServer", "iceServers": [{"url", "username"?, "credential"?}],
 *    "channel": {"name", "teamName", "type", "isIntercom", "aloChannelId", "audioChannelId",
 *                "ttsChannelId", "videoRoomId"}, "serviceType", "storeForwardServer"}
 * Unknown keys are ignored. languageCode is sent as given (e.g. "en-US"); the room names are not
 * sent, they are derived locally from the language and the channel id.
 *
 * Any failure (transport error, non-2xx status, body that does not decode) is thrown, so the
 * caller's retry loop refreshes the JWT and tries again after its backoff.
 */
internal class ConnectArgumentsFetcher {

    private companion object {
        val TAG = Log.Source.ConnectionsManager
        const val LOG_CATEGORY = "ConnectArgumentsFetcher"
        const val PATH = "connect"
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient()

    suspend fun fetch(connectArguments: ConnectArguments): InternalConnectArguments {
        // The token the request is made with is also the one handed on with the result.
        val jwtToken = Authenticator.currentJwtToken ?: connectArguments.jwtAccessToken

        val url = connectArguments.apiServerUrl.toHttpUrl().newBuilder()
            .addPathSegment(PATH)
            .addQueryParameter("channelId", connectArguments.channelId ?: "")
            .addQueryParameter("userId", connectArguments.userId)
            .addQueryParameter("userName", connectArguments.userName)
            .addQueryParameter("deviceId", connectArguments.deviceId)
            .addQueryParameter("languageCode", connectArguments.languageCode)
            .addQueryParameter("teamId", connectArguments.teamId)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $jwtToken")
            .header("Accept", "application/json")
            .get()
            .build()

        Log.d(TAG, LOG_CATEGORY, "Fetching connect arguments from \"$url\"")

        val response = suspendCancellableCoroutine<Response> { continuation ->
            val call = client.newCall(request)
            // Cancelling the waiting coroutine also cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    try {
                        response.use {
                            val body = it.body?.string()
                            if (!it.isSuccessful) {
                                throw IOException("Connect arguments request failed with HTTP ${it.code}")
                            }
                            if (body.isNullOrEmpty()) {
                                throw IOException("Connect arguments reply has no body")
                            }
                            continuation.resume(json.decodeFromString(Response.serializer(), body))
                        }
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }

        return InternalConnectArguments(
            deviceId = connectArguments.deviceId,
            userId = connectArguments.userId,
            userName = connectArguments.userName,
            ttsNotifications = connectArguments.ttsNotifications,
            apiServerUrl = connectArguments.apiServerUrl,
            jwtAccessToken = jwtToken,
            pttMutexUrl = response.mutexServer.ifEmpty { null },
            mediaServerUrl = response.mediaServer.ifEmpty { null },
            iceServers = response.iceServers.map {
                ai.alo.sdk.IceServer(url = it.url, username = it.username, password = it.credential)
            },
            languageCode = connectArguments.languageCode,
            channelId = connectArguments.channelId,
            isIntercom = response.channel.isIntercom,
            // With TTS notifications off no TTS room is joined.
            ttsRoomId = if (connectArguments.ttsNotifications == TTSNotifications.None) null else connectArguments.ttsRoomId,
            roomId = connectArguments.roomId,
            token = response.token.ifEmpty { null },
            isStoreForward = connectArguments.isStoreForward,
            storeForwardRequiresMutex = connectArguments.storeForwardRequiresMutex,
            // The server's store-forward address wins; an empty one keeps the caller's.
            storeForwardServer = response.storeForwardServer.ifEmpty { null } ?: connectArguments.storeForwardServer,
            teamId = connectArguments.teamId,
            playPausePTTEnabled = connectArguments.playPausePTTEnabled,
        )
    }
}
