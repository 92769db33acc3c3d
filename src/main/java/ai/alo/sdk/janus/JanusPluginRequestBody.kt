/*
 * Plugin request bodies expose their request name as a string.
 */
package ai.alo.sdk.janus

internal interface JanusPluginRequestBody {
    val request: String
}
