// Stands in for the AWS IoT Core MQTT endpoint (wss://{mqttEndpoint}/mqtt?...): a small MQTT 3.1.1
// broker over WebSocket (binary frames, subprotocol "mqtt"), ws or wss. CONNECT/CONNACK,
// SUBSCRIBE/SUBACK with + and # filters, UNSUBSCRIBE/UNSUBACK, PUBLISH QoS 0/1 (PUBACK; QoS 2 is
// acknowledged too and delivered at QoS 1), PINGREQ/PINGRESP, DISCONNECT. Several packets in one
// frame and packets split across frames are handled. A URL whose query has "Authorization=<jwt>"
// (the Paho clients) must name a valid backend JWT, else the upgrade gets 401, as IoT's custom
// authorizer would refuse it.
package ai.alo.stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString

class MqttBroker(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    class Message(val topic: String, val payload: ByteArray, val qos: Int) { val text get() = String(payload) }

    private class Client(val ws: WebSocket) {
        val input = Buffer()
        var clientId: String? = null
        val subscriptions = linkedMapOf<String, Int>()
        var nextPacketId = 0
        fun send(bytes: ByteArray) { ws.send(bytes.toByteString()) }
    }

    private val lock = Any()
    private val clients = mutableListOf<Client>()
    /** Every message published (by clients or [publish]), for tests. */
    val published = CopyOnWriteArrayList<Message>()
    private val server = startServer(port, tls, ::onHttp)

    val port: Int get() = server.port
    /** The SDK's mqttEndpoint setting: host:port without scheme (the clients prepend wss://). */
    val endpoint: String get() = "127.0.0.1:$port"

    override fun close() = server.shutdown()

    /** Publishes [payload] (e.g. a NotificationMessage JSON) to [topic], as the backend would. */
    fun publish(topic: String, payload: String, qos: Int = 1) = synchronized(lock) { route(Message(topic, payload.toByteArray(), qos)) }

    /** Client id -> its topic filters. */
    fun subscriptions(): Map<String, List<String>> = synchronized(lock) {
        clients.filter { it.clientId != null }.associate { it.clientId!! to it.subscriptions.keys.toList() }
    }

    private fun onHttp(request: RecordedRequest): MockResponse {
        val jwt = request.requestUrl?.queryParameter("Authorization")
        if (jwt != null && backend.validToken(jwt) == null) return jsonResponse(401, mapOf("message" to "Unauthorized"))
        return webSocketUpgrade(request, object : WebSocketListener() {
            private var client: Client? = null
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { client = Client(webSocket).also { clients += it } } }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
                client?.let { c -> c.input.write(bytes); if (!drain(c)) drop(c) } ?: Unit
            }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { client?.let(::drop) ?: Unit }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { client?.let(::drop) ?: Unit }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { client?.let(::drop) ?: Unit }
        })
    }

    private fun drop(c: Client) { if (clients.remove(c)) c.ws.close(1000, null) }

    /** Handles every complete packet in [c]'s input; false on a protocol error. */
    private fun drain(c: Client): Boolean {
        while (c.input.size >= 2) {
            var length = 0L
            var index = 1L
            do {
                if (index >= c.input.size) return true // length not complete yet
                if (index > 4) return false
                val b = c.input[index].toInt() and 0xff
                length += (b and 0x7f).toLong() shl (7 * (index - 1).toInt())
                index++
            } while (b and 0x80 != 0)
            if (c.input.size < index + length) return true // body not complete yet
            val header = c.input.readByte().toInt() and 0xff
            c.input.skip(index - 1)
            val body = Buffer().also { c.input.read(it, length) }
            if (!handle(c, header, body)) return false
            if (c !in clients) return true
        }
        return true
    }

    private fun Buffer.readUtf(): String = readUtf8(readShort().toLong() and 0xffff)

    private fun packet(header: Int, body: Buffer.() -> Unit): ByteArray {
        val content = Buffer().apply(body)
        val out = Buffer().writeByte(header)
        var length = content.size
        do {
            out.writeByte((length % 128).toInt() or (if (length >= 128) 0x80 else 0))
            length /= 128
        } while (length > 0)
        return out.apply { writeAll(content) }.readByteArray()
    }

    private fun handle(c: Client, header: Int, body: Buffer): Boolean {
        val type = header shr 4
        if ((c.clientId == null) != (type == 1)) return false // CONNECT first, and only once
        when (type) {
            1 -> { // CONNECT (a will, user name and password are read past and ignored)
                val protocol = body.readUtf()
                val level = body.readByte().toInt()
                body.skip(3) // flags, keep-alive
                if (!(protocol == "MQTT" && level == 4 || protocol == "MQIsdp" && level == 3)) {
                    c.send(byteArrayOf(0x20, 2, 0, 1)); return false
                }
                val id = body.readUtf().ifEmpty { "auto-" + java.util.UUID.randomUUID() }
                clients.filter { it !== c && it.clientId == id }.forEach(::drop) // a newer connection takes over the id
                c.clientId = id
                c.send(byteArrayOf(0x20, 2, 0, 0))
            }
            3 -> { // PUBLISH
                val qos = (header shr 1) and 3
                val topic = body.readUtf()
                if (topic.isEmpty() || '+' in topic || '#' in topic || qos == 3) return false
                val packetId = if (qos > 0) body.readShort().toInt() and 0xffff else 0
                route(Message(topic, body.readByteArray(), qos))
                if (qos > 0) c.send(packet(if (qos == 1) 0x40 else 0x50) { writeShort(packetId) }) // PUBACK / PUBREC
            }
            6 -> c.send(packet(0x70) { writeShort(body.readShort().toInt()) }) // PUBREL -> PUBCOMP
            4, 5, 7 -> Unit // PUBACK / PUBREC / PUBCOMP from the client: nothing is resent here
            8, 10 -> { // SUBSCRIBE, UNSUBSCRIBE
                if (header and 0x0f != 2) return false
                val packetId = body.readShort().toInt() and 0xffff
                val granted = mutableListOf<Int>()
                while (!body.exhausted()) {
                    val filter = body.readUtf()
                    if (type == 10) { c.subscriptions.remove(filter); continue }
                    val qos = body.readByte().toInt()
                    granted += if (validFilter(filter) && qos in 0..2) minOf(qos, 1).also { c.subscriptions[filter] = it } else 0x80
                }
                if (type == 8 && granted.isEmpty()) return false
                c.send(packet(if (type == 8) 0x90 else 0xB0) { writeShort(packetId); granted.forEach { writeByte(it) } })
            }
            12 -> c.send(byteArrayOf(0xD0.toByte(), 0)) // PINGREQ -> PINGRESP
            14 -> drop(c) // DISCONNECT
            else -> return false
        }
        return true
    }

    private fun route(m: Message) {
        published += m
        for (c in clients) {
            val subQos = c.subscriptions.filterKeys { matches(it, m.topic) }.values.maxOrNull() ?: continue
            val qos = minOf(m.qos, subQos, 1)
            c.send(packet(0x30 or (qos shl 1)) {
                val topic = m.topic.toByteArray()
                writeShort(topic.size); write(topic)
                if (qos > 0) { c.nextPacketId = c.nextPacketId % 65535 + 1; writeShort(c.nextPacketId) }
                write(m.payload)
            })
        }
    }

    private fun validFilter(filter: String): Boolean {
        val levels = filter.split('/')
        return filter.isNotEmpty() && levels.withIndex().all { (i, l) -> l == "+" || l == "#" && i == levels.lastIndex || '+' !in l && '#' !in l }
    }

    /** MQTT topic matching: + is one level, # the rest (including none). */
    fun matches(filter: String, topic: String): Boolean {
        val f = filter.split('/')
        val t = topic.split('/')
        for (i in f.indices) {
            if (f[i] == "#") return true
            if (i >= t.size || f[i] != "+" && f[i] != t[i]) return false
        }
        return f.size == t.size
    }
}
