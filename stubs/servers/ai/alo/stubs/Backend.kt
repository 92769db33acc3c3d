// Stands in for the Alo backend's shared state: the JWTs and refresh tokens it issued, Cognito
// tokens, per-channel settings and the public URLs of its services. One object is shared by all
// the stand-in servers, so a JWT from the token server opens the API, store-forward and MQTT.
package ai.alo.stubs

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Backend {
    /** Channel settings the connect-arguments API reports; [type] "ptt" or "store-forward". */
    data class Channel(
        val name: String,
        val teamName: String = "Team",
        val type: String = "ptt",
        val isIntercom: Boolean = false,
        val serviceType: String = type,
    )

    data class Token(val userId: String, val kind: String, val expiresAtMillis: Long)

    /** Lifetime of issued JWTs and Cognito access tokens. */
    @Volatile var tokenLifetimeSeconds: Long = 3600

    /** Service URLs handed out by the connect-arguments API (set by [StubServers]). */
    @Volatile var janusUrl = ""
    @Volatile var mutexUrl = ""
    @Volatile var storeForwardUrl = ""
    /** ICE servers reported to the SDK: maps with "url", optional "username", "credential". */
    @Volatile var iceServers: List<Map<String, String>> = emptyList()
    /** Where store-forward uploads are announced; set by [StubServers]. */
    @Volatile var broker: MqttBroker? = null

    val channels = ConcurrentHashMap<String, Channel>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, String>() // refresh token -> user id
    private val cognitoRefreshTokens = ConcurrentHashMap<String, String>() // refresh token -> user
    private val secret = UUID.randomUUID().toString().toByteArray()

    fun channel(id: String): Channel = channels[id] ?: Channel(name = id)
    fun setChannel(id: String, channel: Channel) { channels[id] = channel }

    /** Issues a signed JWT (HS256) for [userId]; [kind] "alo" or "cognito". */
    fun issueJwt(userId: String, deviceId: String = "", kind: String = "alo"): String {
        val now = System.currentTimeMillis() / 1000
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = jsonOf("sub" to userId, "device_id" to deviceId, "token_use" to kind,
            "iat" to now, "exp" to now + tokenLifetimeSeconds, "jti" to UUID.randomUUID().toString())
        val payload = enc.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val token = "$header.$payload." + enc.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        tokens[token] = Token(userId, kind, (now + tokenLifetimeSeconds) * 1000)
        return token
    }

    /** Accepts a token made elsewhere (e.g. the test's initial jwtAccessToken), without expiry. */
    fun seedJwt(token: String, userId: String = "", kind: String = "alo") {
        tokens[token] = Token(userId, kind, Long.MAX_VALUE)
    }

    fun revokeJwt(token: String) { tokens.remove(token) }

    /** The token's record if it was issued or seeded, is of [kind] (null: any) and not expired. */
    fun validToken(token: String?, kind: String? = "alo"): Token? =
        token?.let { tokens[it] }?.takeIf { (kind == null || it.kind == kind) && it.expiresAtMillis > System.currentTimeMillis() }

    fun issueRefreshToken(userId: String): String =
        ("rt-" + UUID.randomUUID()).also { refreshTokens[it] = userId }

    fun seedRefreshToken(token: String, userId: String) { refreshTokens[token] = userId }

    /**
     * Trades a known refresh token for a new JWT and refresh token; the old refresh token stops
     * working. Null when the token is unknown or belongs to another user.
     */
    fun refresh(refreshToken: String, userId: String, deviceId: String): Pair<String, String>? {
        val owner = refreshTokens[refreshToken] ?: return null
        if (userId.isNotEmpty() && owner != userId) return null
        if (!refreshTokens.remove(refreshToken, owner)) return null
        return issueJwt(owner, deviceId) to issueRefreshToken(owner)
    }

    fun seedCognitoRefreshToken(token: String, user: String = "cognito-user") { cognitoRefreshTokens[token] = user }
    fun cognitoUser(refreshToken: String): String? = cognitoRefreshTokens[refreshToken]
}
