/*
 * Resumes a waiting caller's continuation with the decoded changeroom reply, marking a roomchanged
 * event as success; cancel resumes it with CancellationException instead.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AudiobridgeChangeroomHandler(
    private val continuation: Continuation<AudiobridgeChangeroomReply>
) : TransactionHandler() {
    override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
        // An ack is not the final reply; returning false keeps the transaction waiting.
        if (header.janus == "ack") return false

        val response = json.decodeFromString<AudiobridgeChangeroomReply>(message)

        // Other replies are still delivered, just without success being set here.
        if (
            response.janus == "event" &&
            response.plugindata.data.audiobridge== "roomchanged"
        ) {
            response.success = true
        }

        continuation.resume(response)
        return true
    }

    override fun cancel() {
        continuation.resumeWithException(CancellationException())
    }
}
