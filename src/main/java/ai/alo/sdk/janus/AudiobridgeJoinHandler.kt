/*
 * Completes a suspended join: the first non-ack reply is decoded, marked successful only when it
 * is a joined event, and resumed into the waiting continuation, while cancel resumes that
 * continuation with a CancellationException instead.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AudiobridgeJoinHandler(private val continuation: Continuation<AudiobridgeJoinReply>) : TransactionHandler() {
    override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
        // An ack is only an acknowledgement; keep waiting for the actual reply
        if (header.janus == "ack") {
            return false
        }

        val reply = json.decodeFromString<AudiobridgeJoinReply>(message)

        if (reply.janus == "event" && reply.plugindata.data.audiobridge == "joined") {
            // Any other decoded reply, such as an error event, still resumes with success left
            // false.
            reply.success = true
        }

        continuation.resume(reply)
        // Unlike the ack branch, true reports that this transaction's reply has been handled.
        return true
    }

    override fun cancel() {
        continuation.resumeWithException(CancellationException())
    }
}
