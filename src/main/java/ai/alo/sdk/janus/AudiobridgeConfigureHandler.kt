/*
 * Bridges a transaction's reply to a suspended caller: the first non-ack message is decoded and
 * resumed, and cancel resumes it with CancellationException.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AudiobridgeConfigureHandler(
    private val continuation: Continuation<AudiobridgeConfigureReply>
) : TransactionHandler() {

    override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
        // Acks return false, leaving this handler waiting for the actual reply.
        if (header.janus == "ack") return false
        val reply = json.decodeFromString<AudiobridgeConfigureReply>(message)
        // Replies failing this check are still delivered, with success left unchanged.
        if (reply.janus == "event" && reply.plugindata.data.audiobridge == "event" && reply.plugindata.data.result == "ok") reply.success = true
        continuation.resume(reply)
        return true
    }

    override fun cancel() {
        continuation.resumeWithException(CancellationException())
    }
}
