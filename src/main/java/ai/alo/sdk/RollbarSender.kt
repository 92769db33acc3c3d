package ai.alo.sdk

import com.rollbar.api.payload.Payload
import com.rollbar.notifier.sender.AbstractSender
import com.rollbar.notifier.sender.BufferedSender
import com.rollbar.notifier.sender.Sender
import com.rollbar.notifier.sender.SyncSender
import com.rollbar.notifier.sender.result.Response

/**
 * Sends Rollbar items only to the endpoint named by the system property [ENDPOINT_PROPERTY] (a
 * collector on this machine, e.g. http://127.0.0.1:PORT/api/1/item/), in the background. An item
 * made while the property is unset is dropped at once, so nothing ever goes to Rollbar's public
 * endpoint.
 */
internal class RollbarSender(
    private val buffer: BufferedSender = BufferedSender.Builder().sender(EndpointSender()).build()
) : Sender by buffer {
    companion object {
        const val ENDPOINT_PROPERTY = "ai.alo.sdk.rollbarEndpoint"
    }

    override fun send(payload: Payload) {
        if (System.getProperty(ENDPOINT_PROPERTY) != null) buffer.send(payload)
    }

    private class EndpointSender : AbstractSender() {
        override fun doSend(payload: Payload): Response {
            val endpoint = System.getProperty(ENDPOINT_PROPERTY)
                ?: throw IllegalStateException("$ENDPOINT_PROPERTY is not set, item dropped")
            return SyncSender.Builder().url(endpoint).build().doSend(payload)
        }
    }
}
