package ai.alo.sdk.authentication

/**
 * Internal to this module; equality and copy cover both userId and deviceId.
 */
internal data class RefreshTokenRequestData(val userId: String, val deviceId: String)
