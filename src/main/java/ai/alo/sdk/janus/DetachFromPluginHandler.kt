/*
 * Resumes a suspended caller with the decoded detach reply once it arrives, or fails that caller
 * with a CancellationException when the handler is cancelled.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class DetachFromPluginHandler(
    private val continuation: Continuation<DetachFromPluginReply>
) : TransactionHandler() {
    override fun handleReply(
        header: JanusMessageHeader,
        json: Json,
        message: String
    ): Boolean {
        val reply = json.decodeFromString<DetachFromPluginReply>(message).apply {
            // The success flag is set here, not decoded: only a janus value of "success" sets it
            // to true, and any other value leaves it as decoded.
            if (janus == "success") success = true
        }
        continuation.resume(reply)

        // Always reports the reply as handled once the continuation has been resumed.
        return true
    }

    override fun cancel() {
        continuation.resumeWithException(CancellationException())
    }
}
