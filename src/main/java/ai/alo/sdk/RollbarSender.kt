package ai.alo.sdk

import com.rollbar.api.payload.Payload
import com.rollbar.notifier.sender.AbstractSender
import com.rollbar.notifier.sender.SyncSender
import com.rollbar.notifier.sender.result.Response

/**
 * Sends each Rollbar item to the endpoint named by the system property [ENDPOINT_PROPERTY], read
 * at every send (a collector on this machine, e.g. http://127.0.0.1:PORT/api/1/item/). Without the
 * property the item is dropped, so nothing ever goes to Rollbar's public endpoint.
 */
internal class RollbarSender : AbstractSender() {
    companion object {
        const val ENDPOINT_PROPERTY = "ai.alo.rollbar.endpoint"
    }

    override fun doSend(payload: Payload): Response {
        val endpoint = System.getProperty(ENDPOINT_PROPERTY)
            ?: throw IllegalStateException("$ENDPOINT_PROPERTY is not set, item dropped")
        return SyncSender.Builder().url(endpoint).build().doSend(payload)
    }
}
