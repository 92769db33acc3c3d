package ai.alo.sdk.authentication

/**
 * Internal to this module; equality compares both jwtToken and refreshToken values.
 */
internal data class RefreshTokenResponseData(val jwtToken: String, val refreshToken: String)
