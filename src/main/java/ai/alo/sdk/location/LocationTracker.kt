package ai.alo.sdk.location

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.AuthFlowType
import com.amazonaws.services.cognitoidentityprovider.model.InitiateAuthRequest

/**
 * Exchanges a Cognito refresh token for a new access token, returned with its lifetime in seconds,
 * or null on any failure.
 */
internal fun RefreshToken(
    awsAccessKey:String,
    awsSecretKey:String,
    awsClientId:String,
    awsRefreshToken: String,
    awsDeviceKey: String,
): Pair<String,Int>? {
    try {
        // Create a BasicAWSCredentials object
        val credentials = BasicAWSCredentials(awsAccessKey, awsSecretKey)

        // Create a CognitoIdentityProviderClient object
        val cognitoClient = AmazonCognitoIdentityProviderClient(credentials)
        cognitoEndpointOverride()?.let { cognitoClient.setEndpoint(it) }

        // Initiate the authentication request
        val initiateAuthRequest = InitiateAuthRequest()
        initiateAuthRequest.setAuthFlow(AuthFlowType.REFRESH_TOKEN)
        initiateAuthRequest.clientId = awsClientId
        initiateAuthRequest.addAuthParametersEntry("REFRESH_TOKEN", awsRefreshToken)
        // An empty device key leaves DEVICE_KEY out of the request.
        if (awsDeviceKey.isNotEmpty()) {
            initiateAuthRequest.addAuthParametersEntry("DEVICE_KEY", awsDeviceKey)
        }
        // Send the request to AWS Cognito
        val initiateAuthResult = cognitoClient.initiateAuth(initiateAuthRequest)

        // Get the new access token
        val authResult = initiateAuthResult.authenticationResult
        // A null authenticationResult throws here and ends in the null return.
        val accessToken = authResult.accessToken
        val exp = authResult.expiresIn
        return Pair(accessToken, exp)
    } catch (e: Exception) {
        // Any failure yields null
    }
    return null
}

/**
 * System property naming the Cognito endpoint that RefreshToken sends InitiateAuth to, e.g.
 * "http://127.0.0.1:9229". Unset or empty keeps the AWS SDK's own endpoint.
 */
internal const val COGNITO_ENDPOINT_PROPERTY = "ai.alo.sdk.cognitoEndpoint"

internal fun cognitoEndpointOverride(): String? =
    System.getProperty(COGNITO_ENDPOINT_PROPERTY)?.takeIf { it.isNotEmpty() }

/**
 * Posts this device's location to targetUrl while tracking.
 *
 * Fixes come from android.location.LocationManager (GPS first for high accuracy, the network
 * provider first otherwise, the passive provider for passive requests; GPS only with fine
 * permission), requested at the LocationRequest's interval and minimum displacement. A fix that
 * comes sooner than the request's fastest interval after the last one, or closer than the
 * displacement to it, is dropped.
 *
 * Each fix is sent as
 *   POST {targetUrl}
 *   Authorization: {Cognito access token}
 *   Content-Type: application/json
 *   {"device":{"deviceId":…,"latitude":…,"longitude":…,"accuracy":…,"timestamp":epoch ms}}
 * (LocationData / DeviceLocation); any 2xx is success. A failed post is not retried, the next fix
 * is. The access token comes from RefreshToken (Cognito InitiateAuth, REFRESH_TOKEN flow, endpoint
 * settable by COGNITO_ENDPOINT_PROPERTY): once at start, again a minute before it expires (half
 * its lifetime when shorter), after a 401 or 403, and with backoff after a failed refresh.
 *
 * Network work runs on one background thread per tracking session, in order; fixes are taken on
 * the given looper's thread.
 */
internal class LocationTracker(context: android.content.Context, private val looper: android.os.Looper) :
    android.content.ContextWrapper(context) {

    private companion object {
        const val TAG = "LocationTracker"
        const val TOKEN_REFRESH_MARGIN_MS = 60_000L
    }

    var tracking = false
        private set

    private var session: Session? = null

    private val client = okhttp3.OkHttpClient()

    @Throws(IllegalArgumentException::class, RuntimeException::class)
    fun startTracking(
        awsAccessKey: String,
        awsSecretKey: String,
        awsClientId: String,
        awsRefreshToken: String,
        awsDeviceKey: String,
        deviceId: String,
        targetUrl: String,
        request: com.google.android.gms.location.LocationRequest
    ) {
        val url = with(okhttp3.HttpUrl.Companion) { targetUrl.toHttpUrlOrNull() }
            ?: throw IllegalArgumentException("Invalid targetUrl \"$targetUrl\"")
        require(awsClientId.isNotEmpty()) { "awsClientId is empty" }
        require(awsRefreshToken.isNotEmpty()) { "awsRefreshToken is empty" }
        require(deviceId.isNotEmpty()) { "deviceId is empty" }

        val fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            throw SecurityException("Location permission is not granted")
        }

        val locationManager = getSystemService(android.content.Context.LOCATION_SERVICE) as? android.location.LocationManager
            ?: throw IllegalStateException("No location service")

        val gps = android.location.LocationManager.GPS_PROVIDER
        val network = android.location.LocationManager.NETWORK_PROVIDER
        val passive = android.location.LocationManager.PASSIVE_PROVIDER
        val preferred = when (request.priority) {
            com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY -> listOf(gps, network, passive)
            com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            com.google.android.gms.location.Priority.PRIORITY_LOW_POWER -> listOf(network, gps, passive)
            else -> listOf(passive)
        }.filter { fine || it != gps }
        val enabledProviders = locationManager.getProviders(true)
        val provider = preferred.firstOrNull { it in enabledProviders }
            ?: preferred.firstOrNull { it in locationManager.allProviders }
            ?: throw IllegalStateException("No location provider")

        stopTracking()

        val session = Session(
            awsAccessKey, awsSecretKey, awsClientId, awsRefreshToken, awsDeviceKey,
            deviceId, url, request, locationManager
        )
        this.session = session
        session.start(provider)
        tracking = true
        android.util.Log.d(TAG, "Tracking with \"$provider\" every ${request.intervalMillis} ms / ${request.minUpdateDistanceMeters} m to $url")
    }

    fun stopTracking() {
        session?.stop()
        session = null
        tracking = false
    }

    private inner class Session(
        private val awsAccessKey: String,
        private val awsSecretKey: String,
        private val awsClientId: String,
        private val awsRefreshToken: String,
        private val awsDeviceKey: String,
        private val deviceId: String,
        private val targetUrl: okhttp3.HttpUrl,
        private val request: com.google.android.gms.location.LocationRequest,
        private val locationManager: android.location.LocationManager,
    ) : android.location.LocationListener {
        private val executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
        private val jsonMediaType = with(okhttp3.MediaType.Companion) { "application/json; charset=utf-8".toMediaType() }

        // Written and read on the executor's thread only.
        private var accessToken: String? = null
        private var accessTokenExpiresAtNanos = 0L
        private var refreshFailures = 0
        private var scheduledRefresh: java.util.concurrent.ScheduledFuture<*>? = null

        // Looper thread only.
        private var lastFix: android.location.Location? = null
        private var lastFixElapsedMs = 0L

        fun start(provider: String) {
            executor.execute { refreshToken() }
            locationManager.requestLocationUpdates(
                provider,
                request.intervalMillis,
                request.minUpdateDistanceMeters,
                this,
                looper
            )
        }

        fun stop() {
            try {
                locationManager.removeUpdates(this)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "removeUpdates failed: $e")
            }
            executor.shutdownNow()
        }

        override fun onLocationChanged(location: android.location.Location) {
            val now = android.os.SystemClock.elapsedRealtime()
            lastFix?.let { last ->
                if (now - lastFixElapsedMs < request.minUpdateIntervalMillis) return
                if (location.distanceTo(last) < request.minUpdateDistanceMeters) return
            }
            lastFix = location
            lastFixElapsedMs = now

            val data = LocationData(
                DeviceLocation(
                    deviceId,
                    location.latitude,
                    location.longitude,
                    location.accuracy,
                    if (location.time > 0) location.time else System.currentTimeMillis()
                )
            )
            val body = kotlinx.serialization.json.Json.encodeToString(LocationData.serializer(), data)
            try {
                executor.execute { post(body) }
            } catch (e: java.util.concurrent.RejectedExecutionException) {
                // Stopped meanwhile.
            }
        }

        private fun validToken(): String? =
            accessToken?.takeIf { System.nanoTime() < accessTokenExpiresAtNanos }

        /**
         * Runs on the executor. Schedules the next refresh, before expiry on success and with
         * backoff on failure.
         */
        private fun refreshToken(): String? {
            scheduledRefresh?.cancel(false)
            scheduledRefresh = null
            val result = RefreshToken(awsAccessKey, awsSecretKey, awsClientId, awsRefreshToken, awsDeviceKey)
            if (Thread.currentThread().isInterrupted || executor.isShutdown) return null
            val nextRefreshMs = if (result == null) {
                // 1 s, 2 s, 4 s … capped at 64 s, plus up to one second of jitter.
                val delayMs = (1L shl refreshFailures.coerceAtMost(6)) * 1000L + kotlin.random.Random.nextLong(0, 1000)
                refreshFailures++
                android.util.Log.w(TAG, "Access token refresh failed, next try in $delayMs ms")
                delayMs
            } else {
                refreshFailures = 0
                val lifetimeMs = result.second * 1000L
                accessToken = result.first
                accessTokenExpiresAtNanos = System.nanoTime() + lifetimeMs * 1_000_000L
                android.util.Log.d(TAG, "Access token refreshed, valid for ${result.second} s")
                if (lifetimeMs > 2 * TOKEN_REFRESH_MARGIN_MS) lifetimeMs - TOKEN_REFRESH_MARGIN_MS else lifetimeMs / 2
            }
            try {
                scheduledRefresh = executor.schedule({ refreshToken() }, nextRefreshMs.coerceAtLeast(1000L), java.util.concurrent.TimeUnit.MILLISECONDS)
            } catch (e: java.util.concurrent.RejectedExecutionException) {
                // Stopped meanwhile.
            }
            return result?.first
        }

        /**
         * Runs on the executor. Returns the HTTP status, or null when nothing could be sent.
         */
        private fun send(body: String, token: String): Int? = try {
            val httpRequest = okhttp3.Request.Builder()
                .url(targetUrl)
                .header("Authorization", token)
                .post(with(okhttp3.RequestBody.Companion) { body.toRequestBody(jsonMediaType) })
                .build()
            client.newCall(httpRequest).execute().use { it.code }
        } catch (e: java.io.IOException) {
            android.util.Log.w(TAG, "Location post failed: $e")
            null
        }

        private fun post(body: String) {
            try {
                val token = validToken() ?: refreshToken() ?: run {
                    android.util.Log.w(TAG, "No access token, location dropped")
                    return
                }
                var code = send(body, token) ?: return
                if (code == 401 || code == 403) {
                    // Refused token: refresh now and send once more.
                    accessToken = null
                    val newToken = refreshToken() ?: return
                    code = send(body, newToken) ?: return
                }
                if (code !in 200..299) {
                    android.util.Log.w(TAG, "Location post answered HTTP $code")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Location post failed: $e")
            }
        }
    }
}
