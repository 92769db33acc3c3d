/*
 * Every reply carries its transaction and a mutable success flag.
 */
package ai.alo.sdk.janus

sealed interface JanusReply : JanusMessage {
    val transaction: String
    var success: Boolean
}
