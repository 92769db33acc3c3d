/*
 * Abstract hook receiving a reply's header, Json decoder and raw text, plus cancel.
 */
package ai.alo.sdk.janus

import kotlinx.serialization.json.Json

internal abstract class TransactionHandler {
    abstract fun handleReply(header: JanusMessageHeader, json: Json, message: String): Boolean
    abstract fun cancel()
}
