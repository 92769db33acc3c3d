// Stands in for Amazon Cognito user pools' InitiateAuth (REFRESH_TOKEN_AUTH), the sign-in service
// the location tracker refreshes its access token from. AWS JSON 1.1 protocol: POST / with
// X-Amz-Target: AWSCognitoIdentityProviderService.InitiateAuth. A refresh token the backend knows
// gives an AuthenticationResult with a new access token (accepted by the LocationSink), else 400
// NotAuthorizedException.
package ai.alo.stubs

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class CognitoServer(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    /** When set, ClientId must equal it. */
    @Volatile var clientId: String? = null
    val authentications = AtomicInteger()
    private val server = startServer(port, tls) { request ->
        val contentType = "application/x-amz-json-1.1"
        fun fail(type: String, message: String) =
            jsonResponse(400, mapOf("__type" to type, "message" to message), contentType).setHeader("x-amzn-ErrorType", type)
        val target = request.getHeader("X-Amz-Target") ?: ""
        val body = request.jsonBody()
        val params = body?.obj("AuthParameters")
        val user = params?.str("REFRESH_TOKEN")?.let(backend::cognitoUser)
        val response = when {
            target.substringAfterLast('.') != "InitiateAuth" -> fail("UnknownOperationException", "Unsupported operation $target")
            body == null -> fail("SerializationException", "Invalid JSON")
            body.str("AuthFlow") !in setOf("REFRESH_TOKEN_AUTH", "REFRESH_TOKEN") ->
                fail("InvalidParameterException", "Unsupported AuthFlow ${body.str("AuthFlow")}")
            clientId != null && body.str("ClientId") != clientId -> fail("ResourceNotFoundException", "User pool client does not exist.")
            user == null -> fail("NotAuthorizedException", "Invalid Refresh Token")
            else -> {
                authentications.incrementAndGet()
                jsonResponse(200, mapOf("AuthenticationResult" to mapOf(
                    "AccessToken" to backend.issueJwt(user, params.str("DEVICE_KEY") ?: "", kind = "cognito"),
                    "ExpiresIn" to backend.tokenLifetimeSeconds,
                    "IdToken" to backend.issueJwt(user, kind = "cognito-id"),
                    "TokenType" to "Bearer",
                ), "ChallengeParameters" to emptyMap<String, String>()), contentType)
            }
        }
        response.setHeader("x-amzn-RequestId", UUID.randomUUID().toString())
    }

    val port: Int get() = server.port
    /** The Cognito endpoint the SDK's client is pointed at. */
    val url: String = server.baseUrl(if (tls == null) "http" else "https")

    override fun close() = server.shutdown()
}
