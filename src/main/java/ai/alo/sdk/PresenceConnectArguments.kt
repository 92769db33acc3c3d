/*
 * Carries the presence MQTT connection details, with default token key and service name.
 */
package ai.alo.sdk

data class PresenceConnectArguments(
    val mqttEndpoint: String,
    val clientId: String,
    val authorizerName: String,
    val tokenKey: String = "Token",
    val tokenValue: String,
    val tenantId: String,
    val serviceName: String = "presence",
) {
    /**
     * True only when all five connection strings are non-empty; tenantId and serviceName are not
     * checked.
     */
    fun isValid(): Boolean =
        (mqttEndpoint.isNotEmpty() &&
                clientId.isNotEmpty() &&
                authorizerName.isNotEmpty() &&
                tokenKey.isNotEmpty() &&
                tokenValue.isNotEmpty())
}
