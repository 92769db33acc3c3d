/*
 * Holds one ICE server's URL together with its username and password.
 */
package ai.alo.sdk

data class IceServer(
    val url: String,
    val username: String,
    val password: String,
)
