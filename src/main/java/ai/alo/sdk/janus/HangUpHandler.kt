/*
 * Decodes a hang-up reply into HangUpReply and resumes the waiting continuation with it, or
 * resumes that continuation with a CancellationException when cancelled.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class HangUpHandler(private val continuation: Continuation<HangUpReply>) :
    TransactionHandler() {

    override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
        val data = json.decodeFromString<HangUpReply>(message)
        // success starts false, so only a janus value of exactly "success" turns it on.
        if (data.janus == "success") {
            data.success = true
        }
        continuation.resume(data)
        return true
    }

    override fun cancel() {
        continuation.resumeWith(Result.failure(CancellationException()))
    }
}
