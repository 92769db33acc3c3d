/*
 * Keeps one process-wide JWT and refresh token pair, and gets a new pair from a token server once
 * the current one is older than a time window. getNewJwtToken takes a mutex, checks the age
 * against lastJwtTokenRetrieved, then runs fetch on the IO dispatcher. fetch wraps sendRequest in
 * a tracked async job, and sendRequest posts JSON through OkHttp and turns the callback into a
 * suspending result. A returned pair goes through setNewJwtToken, which skips tokens already seen
 * and saves the pair to PersistentSettings. Until setContext is called, nothing is cached or saved
 * and the server host is empty.
 */
package ai.alo.sdk.authentication

import ai.alo.sdk.settings.PersistentSettings

import android.content.Context
import android.util.Log

import java.io.IOException
import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Authenticator is responsible for fetching a new JWT Token.
 * It uses OKHTTP for making calls to the JWT refresh endpoint (<token server>/jwt_refresh)
 *
 */
class Authenticator {

    companion object {
        const val TAG: String = "Authenticator"
        /**
         * 1000 * 60 = 60,000 ms, so a token is reused for one minute after it was set.
         */
        const val TOKEN_REFRESH_WINDOW_MILLISECONDS: Int = 1000 * 60
        /**
         * While this is null, every PersistentSettings read and write below is skipped.
         */
        private var context: Context? = null
        private val tokenLock = Mutex()
        /**
         * Holds every token loaded from the cache or accepted by setNewJwtToken, which refuses any
         * token already listed here.
         */
        private val usedJwtTokens: MutableList<String> = mutableListOf()

        /**
         * Epoch milliseconds when the current token was set; at 0 the first getNewJwtToken call
         * always fetches, since now - 0 exceeds the window.
         */
        var lastJwtTokenRetrieved: Long = 0
        var currentJwtToken: String? = null
        var currentRefreshToken: String? = null

        fun setContext(context: Context) {
            this.context = context
        }

        /**
         * Restores the pair and timestamp that setNewJwtToken saved, and marks the cached token as
         * used so a server reply repeating it is ignored.
         */
        fun setJwtTokenFromCache() {
            Log.d(TAG, "!!! ++++ setJwtTokenFromCache")
            context?.let {
                currentJwtToken = PersistentSettings(it).lastAuthorizationToken
                lastJwtTokenRetrieved = PersistentSettings(it).lastAuthorizationTokenRetrieved
                usedJwtTokens.add("${currentJwtToken}")
                currentRefreshToken = PersistentSettings(it).lastRefreshToken
            }
        }

        fun setNewJwtToken(tokenData: RefreshTokenResponseData) {
            if(!usedJwtTokens.contains(tokenData.jwtToken)) {
                currentJwtToken = tokenData.jwtToken
                currentRefreshToken = tokenData.refreshToken
                // One timestamp serves both the in-memory field and storage, so they agree.
                val timeStamp = Date().time
                lastJwtTokenRetrieved = timeStamp
                usedJwtTokens.add(tokenData.jwtToken)
                Log.d(TAG, "!!! ++++ setNewJwtToken")
                context?.let {
                    PersistentSettings(it).lastAuthorizationToken = tokenData.jwtToken
                    PersistentSettings(it).lastAuthorizationTokenRetrieved = timeStamp
                    PersistentSettings(it).lastRefreshToken = tokenData.refreshToken
                }
            } else {
                // The duplicate changes nothing, not even the timestamp, so the next call after
                // the window fetches again.
                Log.d(TAG, "!!! ++++ Ignoring old JWT token")
            }
        }

        suspend fun getNewJwtToken(refreshTokenRequestData: RefreshTokenRequestData): RefreshTokenResponseData? {
            var result: RefreshTokenResponseData? = null

            Log.d(TAG, "!!! ++++ before lock")
            // The lock is held until finally, so only one caller checks the age and fetches at
            // a time. A coroutine mutex: the caller may resume on another thread after the fetch.
            tokenLock.lock()
            try {
                Log.d(TAG, "!!! ++++ after lock")
                val now = Date().time
                // Only fetch a new token once the current one is older than the refresh window
                if (now - lastJwtTokenRetrieved >= TOKEN_REFRESH_WINDOW_MILLISECONDS) {
                    Log.d(TAG, "!!! ++++ Gonna get a new token with refresh token")

                    withContext(Dispatchers.IO) {
                        result = fetch(refreshTokenRequestData)
                    }
                    // The fetched pair becomes the current token for the next fetch or connect.
                    result?.let { setNewJwtToken(it) }
                } else {
                    Log.d(TAG, "!!! ++++ Current Token is young enough to be current - now: $now - $lastJwtTokenRetrieved = ${now - lastJwtTokenRetrieved} : $TOKEN_REFRESH_WINDOW_MILLISECONDS")
                    // A null token becomes the string "null" through toString.
                    return RefreshTokenResponseData(currentJwtToken.toString(), currentRefreshToken.toString())
                }
            } catch (ex: Exception) {
                // Cancellation is rethrown so a cancelled caller stops. Other errors, such as an
                // IOException or a decode error from sendRequest, are only logged and leave result
                // null.
                if (ex is CancellationException) throw ex
                Log.d(TAG, "!!! ++++ lock exception: ${ex.message}")
            } finally {
                Log.d(TAG, "!!! ++++ unlock lock 0")
                tokenLock.unlock()
                Log.d(TAG, "!!! ++++ unlock lock 1")
            }

            Log.d(TAG, "!!! ++++ return result")
            // Null after a failed fetch or a non-success response.
            return result
        }

        /**
         * Extra fields in the server reply are ignored instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        private val client = OkHttpClient()

        private suspend fun sendRequest(refreshTokenRequestData: RefreshTokenRequestData):
                RefreshTokenResponseData? {
            // Without a context the host is empty and the URL is just "/jwt_refresh".
            val host = context?.let { PersistentSettings(it).lastTokenServer.toString()} ?: ""
            val url = "$host/jwt_refresh"
            // JsonPrimitive quotes and escapes each string so the template forms valid JSON. The
            // refresh token comes from currentRefreshToken, not from the request data.
            val postBody = """
            {
                "device_id":  ${JsonPrimitive(refreshTokenRequestData.deviceId)},
                "refresh_token": ${JsonPrimitive(currentRefreshToken.toString())},
                "user_id": ${JsonPrimitive(refreshTokenRequestData.userId)}
            }
            """.trimIndent()

            val mediaJsonPostBody = postBody.toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url(url)
                .post(mediaJsonPostBody)
                .build()

            return suspendCancellableCoroutine<RefreshTokenResponseData?> { continuation ->
                val call = client.newCall(request)
                // If the caller is cancelled, the OkHttp call is cancelled as well. Its later
                // onFailure then resumes a continuation that is already cancelled, and that resume
                // is ignored.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // The body can be read only once, so it is kept in a local.
                            val body = response.body?.string()
                            // A non-2xx status or a missing body resolves to null, not to an
                            // exception.
                            if (response.isSuccessful && body != null) {
                                continuation.resume(json.decodeFromString<ai.alo.sdk.authentication.Response>(body).let {
                                    RefreshTokenResponseData(it.jwt_token, it.refresh_token)
                                })
                            } else {
                                continuation.resume(null)
                            }
                        } catch (e: Exception) {
                            // A decode failure reaches the caller as an exception, which
                            // getNewJwtToken logs.
                            continuation.resumeWithException(e)
                        }
                    }
                })
            }
        }

        private var fetchJob: Job? = null

        /**
         * coroutineScope makes the async a child of the caller, so await rethrows its failure and
         * cancelling the caller cancels it.
         */
        private suspend fun fetch(refreshTokenRequestData: RefreshTokenRequestData) = coroutineScope {
            // A job still recorded from an earlier fetch is cancelled and waited for before the
            // new request starts.
            if (fetching) {
                cancelRequest()
            }
            try {
                val fetchDeferred = async {
                        sendRequest(refreshTokenRequestData)
                }
                fetchJob = fetchDeferred
                fetchDeferred.await()
            } finally {
                // Cleared on success, failure or cancellation, so fetching turns false once this
                // call ends.
                fetchJob = null
            }
        }

        private val fetching: Boolean
            get() = fetchJob != null

        private suspend fun cancelRequest() {
            if (!fetching) return

            try {
                // Waits until the old job has really finished; any error it throws is swallowed.
                fetchJob?.cancelAndJoin()
            } catch (_: Throwable) {
            }
        }
    }
}
