/*
 * Holds the reporting environment and user identity used to configure Rollbar.
 */
package ai.alo.sdk

data class RollbarConfig(
    var environment: String = "",
    var id: String = "",
    var username: String = "",
    var email: String = ""
)
