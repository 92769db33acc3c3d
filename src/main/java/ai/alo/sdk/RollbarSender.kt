package ai.alo.sdk

import com.rollbar.api.payload.Payload
import com.rollbar.notifier.sender.AbstractSender
import com.rollbar.notifier.sender.BufferedSender
import com.rollbar.notifier.sender.Sender
import com.rollbar.notifier.sender.SyncSender
import com.rollbar.notifier.sender.result.Response

/**
 * Sends Rollbar items in the background, to the endpoint named by the system property
 * [ENDPOINT_PROPERTY] when it is set (a collector on this machine, e.g.
 * http://127.0.0.1:PORT/api/1/item/), else to Rollbar's own. The property is read per item.
 */
internal class RollbarSender(
    private val buffer: BufferedSender = BufferedSender.Builder().sender(EndpointSender()).build()
) : Sender by buffer {
    companion object {
        const val ENDPOINT_PROPERTY = "ai.alo.sdk.rollbarEndpoint"
    }

    private class EndpointSender : AbstractSender() {
        override fun doSend(payload: Payload): Response {
            val sender = SyncSender.Builder()
            System.getProperty(ENDPOINT_PROPERTY)?.let { sender.url(it) }
            return sender.build().doSend(payload)
        }
    }
}
