/*
 * Outgoing requests share a janus message type and a transaction.
 */
package ai.alo.sdk.janus

sealed interface JanusRequest {
    val janus: String
    val transaction: String
}
