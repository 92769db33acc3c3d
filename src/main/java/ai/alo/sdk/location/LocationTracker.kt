package ai.alo.sdk.location

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.AuthFlowType
import com.amazonaws.services.cognitoidentityprovider.model.InitiateAuthRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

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
 * Fixes come from LocationManager (GPS first for high accuracy, the network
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
internal class LocationTracker(context: Context, private val looper: Looper) :
    ContextWrapper(context) {

    private companion object {
        const val TAG = "LocationTracker"
        const val TOKEN_REFRESH_MARGIN_MS = 60_000L
    }

    var tracking = false
        private set

    private var session: Session? = null

    private val client = OkHttpClient()

    @Throws(IllegalArgumentException::class, RuntimeException::class)
    fun startTracking(
        awsAccessKey: String,
        awsSecretKey: String,
        awsClientId: String,
        awsRefreshToken: String,
        awsDeviceKey: String,
        deviceId: String,
        targetUrl: String,
        request: LocationRequest
    ) {
        val url = targetUrl.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Invalid targetUrl \"$targetUrl\"")
        require(awsClientId.isNotEmpty()) { "awsClientId is empty" }
        require(awsRefreshToken.isNotEmpty()) { "awsRefreshToken is empty" }
        require(deviceId.isNotEmpty()) { "deviceId is empty" }

        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            throw SecurityException("Location permission is not granted")
        }

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: throw IllegalStateException("No location service")

        val gps = LocationManager.GPS_PROVIDER
        val network = LocationManager.NETWORK_PROVIDER
        val passive = LocationManager.PASSIVE_PROVIDER
        val preferred = when (request.priority) {
            Priority.PRIORITY_HIGH_ACCURACY -> listOf(gps, network, passive)
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            Priority.PRIORITY_LOW_POWER -> listOf(network, gps, passive)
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
        Log.d(TAG, "Tracking with \"$provider\" every ${request.intervalMillis} ms / ${request.minUpdateDistanceMeters} m to $url")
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
        private val targetUrl: HttpUrl,
        private val request: LocationRequest,
        private val locationManager: LocationManager,
    ) : LocationListener {
        private val executor = Executors.newSingleThreadScheduledExecutor()
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

        // Written and read on the executor's thread only.
        private var accessToken: String? = null
        private var accessTokenExpiresAtNanos = 0L
        private var refreshFailures = 0
        private var scheduledRefresh: ScheduledFuture<*>? = null

        // Looper thread only.
        private var lastFix: Location? = null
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
                Log.w(TAG, "removeUpdates failed: $e")
            }
            executor.shutdownNow()
        }

        override fun onLocationChanged(location: Location) {
            val now = SystemClock.elapsedRealtime()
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
            val body = Json.encodeToString(LocationData.serializer(), data)
            try {
                executor.execute { post(body) }
            } catch (e: RejectedExecutionException) {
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
                val delayMs = (1L shl refreshFailures.coerceAtMost(6)) * 1000L + Random.nextLong(0, 1000)
                refreshFailures++
                Log.w(TAG, "Access token refresh failed, next try in $delayMs ms")
                delayMs
            } else {
                refreshFailures = 0
                val lifetimeMs = result.second * 1000L
                accessToken = result.first
                accessTokenExpiresAtNanos = System.nanoTime() + lifetimeMs * 1_000_000L
                Log.d(TAG, "Access token refreshed, valid for ${result.second} s")
                if (lifetimeMs > 2 * TOKEN_REFRESH_MARGIN_MS) lifetimeMs - TOKEN_REFRESH_MARGIN_MS else lifetimeMs / 2
            }
            try {
                scheduledRefresh = executor.schedule({ refreshToken() }, nextRefreshMs.coerceAtLeast(1000L), TimeUnit.MILLISECONDS)
            } catch (e: RejectedExecutionException) {
                // Stopped meanwhile.
            }
            return result?.first
        }

        /**
         * Runs on the executor. Returns the HTTP status, or null when nothing could be sent.
         */
        private fun send(body: String, token: String): Int? = try {
            val httpRequest = Request.Builder()
                .url(targetUrl)
                .header("Authorization", token)
                .post(body.toRequestBody(jsonMediaType))
                .build()
            client.newCall(httpRequest).execute().use { it.code }
        } catch (e: IOException) {
            Log.w(TAG, "Location post failed: $e")
            null
        }

        private fun post(body: String) {
            try {
                val token = validToken() ?: refreshToken() ?: run {
                    Log.w(TAG, "No access token, location dropped")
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
                    Log.w(TAG, "Location post answered HTTP $code")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Location post failed: $e")
            }
        }
    }
}
