/*
 * Contract for messages that expose their janus string field.
 */
package ai.alo.sdk.janus

interface JanusMessage {
    val janus: String
}
