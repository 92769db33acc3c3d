/*
 * Plugin replies add the sender handle id to session reply fields.
 */
package ai.alo.sdk.janus

internal interface JanusPluginReply : JanusSessionReply {
    val sender: Long
}
