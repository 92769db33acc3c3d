/*
 * Decodes the reply to a leave transaction and resumes the waiting continuation with it, skipping
 * acks, or fails it with a CancellationException when cancelled.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AudiobridgeLeaveHandler(
    private val continuation: Continuation<AudiobridgeLeaveReply>
) : TransactionHandler() {

    override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
        // An ack is interim, so returning false keeps this handler waiting for the real reply.
        if (header.janus == "ack") {
            return false
        }
        val reply = json.decodeFromString<AudiobridgeLeaveReply>(message)
        // Only an event reporting "left" sets success; any other reply still resumes the caller,
        // just without setting success.
        if (reply.janus == "event" && reply.plugindata.data.audiobridge == "left") {
            reply.success = true
        }
        continuation.resume(reply)
        return true
    }

    override fun cancel() {
        continuation.resumeWithException(CancellationException())
    }
}
