/*
 * Carries a jwt_token and refresh_token pair through kotlinx serialization.
 */
package ai.alo.sdk.authentication

import kotlinx.serialization.Serializable

/**
 * Serialized keys default to these property names, underscores included.
 */
@Serializable
data class Response(
    val jwt_token: String,
    val refresh_token: String
)
