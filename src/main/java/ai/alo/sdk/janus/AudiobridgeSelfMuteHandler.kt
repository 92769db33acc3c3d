/*
 * Resumes a suspended caller with the audiobridge self-mute reply for one transaction, skipping
 * acks and setting success only for an ok plugin event.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AudiobridgeSelfMuteHandler(
    private val continuation: Continuation<AudiobridgeSelfMuteReply>,
) : TransactionHandler() {

    override fun handleReply(
        header: JanusMessageHeader,
        json: Json,
        message: String
    ): Boolean {
        // Returning false on an ack keeps this handler waiting for the real reply.
        if (header.janus.equals("ack")) {
            return false
        } else {
            val selfMuteReply = json.decodeFromString<AudiobridgeSelfMuteReply>(message)
            if (selfMuteReply.janus.equals("event") && selfMuteReply.plugindata.data.audiobridge.equals("event") && selfMuteReply.plugindata.data.result.equals("ok")) {
                selfMuteReply.success = true
            }
            // Any non-ack reply, successful or not, resumes the caller and returns true.
            continuation.resume(selfMuteReply)
            return true
        }
    }

    override fun cancel() {
        // Cancelling makes the waiting caller fail with CancellationException.
        continuation.resumeWithException(CancellationException())
    }
}
