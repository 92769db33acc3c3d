package ai.alo.sdk.authentication

/**
 * Equality compares both jwtToken and refreshToken values.
 */
data class RefreshTokenResponseData(val jwtToken: String, val refreshToken: String)
