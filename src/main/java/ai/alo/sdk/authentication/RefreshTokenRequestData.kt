package ai.alo.sdk.authentication

/**
 * Equality and copy cover both userId and deviceId.
 */
data class RefreshTokenRequestData(val userId: String, val deviceId: String)
