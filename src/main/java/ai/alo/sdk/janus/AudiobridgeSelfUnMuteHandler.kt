/*
 * Resumes a suspended caller with the decoded self-unmute reply for one transaction, skipping acks
 * and flagging success for an ok audiobridge event; cancel resumes it with CancellationException.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AudiobridgeSelfUnMuteHandler(private val continuation: Continuation<AudiobridgeSelfUnMuteReply>
) : TransactionHandler() {

    override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
        // An ack only confirms receipt; keep waiting for the actual reply
        if (header.janus == "ack") {
            return false
        }

        val reply = json.decodeFromString<AudiobridgeSelfUnMuteReply>(message)
        // Success is set only when janus and audiobridge are both "event" and result is "ok";
        // otherwise the reply is still delivered.
        if (reply.janus == "event" && reply.plugindata.data.audiobridge == "event" && reply.plugindata.data.result == "ok") {
            reply.success = true
        }
        continuation.resume(reply)
        // True ends the transaction, since the continuation has now been resumed and cannot be
        // resumed again.
        return true
    }

    override fun cancel() {
        continuation.resumeWithException(CancellationException())
    }
}
