/*
 * Resumes a waiting coroutine with the decoded reply to an attach transaction, flagging success
 * when janus reads "success", or fails that coroutine with a CancellationException on cancel.
 */
package ai.alo.sdk.janus

import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class AttachToPluginHandler(private val continuation: Continuation<AttachToPluginReply>): TransactionHandler() {
  override fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean {
    val msg = json.decodeFromString<AttachToPluginReply>(message)
    if (msg.janus == "success") {
      msg.success = true
    }
    // Resumes for every reply, so callers must check success, which otherwise keeps its decoded
    // value.
    continuation.resume(msg)
    return true
  }

  override fun cancel() {
    continuation.resumeWithException(CancellationException())
  }
}
