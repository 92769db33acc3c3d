// Stands in for the AWS IoT Core MQTT endpoint (wss://{mqttEndpoint}/mqtt?...): a small MQTT 3.1.1
// broker over WebSocket (binary frames, subprotocol "mqtt"), ws or wss. CONNECT/CONNACK,
// SUBSCRIBE/SUBACK with + and # filters, UNSUBSCRIBE/UNSUBACK, PUBLISH QoS 0/1 (2 acknowledged
// as well, delivered at most at QoS 1), retained messages, will messages, PINGREQ/PINGRESP,
// DISCONNECT. Several packets in one frame and packets split across frames are handled.
// A URL whose query carries "Authorization=<jwt>" (the Paho clients) must name a valid JWT of the
// backend, else the upgrade is refused with 401, as the custom authorizer would.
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
    data class Message(val topic: String, val payload: ByteArray, val qos: Int, val retain: Boolean) {
        val text: String get() = String(payload, Charsets.UTF_8)
    }

    private class Client(val ws: WebSocket) {
        val input = Buffer()
        var clientId: String? = null
        var will: Message? = null
        val subscriptions = linkedMapOf<String, Int>()
        var nextPacketId = 0
        fun send(bytes: ByteArray) { ws.send(bytes.toByteString()) }
    }

    private val lock = Any()
    private val clients = mutableListOf<Client>()
    private val retained = linkedMapOf<String, Message>()
    /** Every message published (by clients or [publish]), for tests. */
    val published = CopyOnWriteArrayList<Message>()
    private val server = startServer(port, tls, ::onHttp)

    val port: Int get() = server.port
    /** The SDK's mqttEndpoint setting: host:port, no scheme (the clients prepend wss://). */
    val endpoint: String get() = "127.0.0.1:$port"
    val url: String = server.baseUrl(if (tls == null) "ws" else "wss") + "/mqtt"

    override fun close() = server.shutdown()

    // ---- admin / test API ----

    /** Publishes [payload] (e.g. a JSON NotificationMessage) to [topic] as the backend would. */
    fun publish(topic: String, payload: String, qos: Int = 1, retain: Boolean = false) =
        synchronized(lock) { route(Message(topic, payload.toByteArray(), qos, retain)) }

    /** Client id -> its topic filters. */
    fun subscriptions(): Map<String, List<String>> = synchronized(lock) {
        clients.filter { it.clientId != null }.associate { it.clientId!! to it.subscriptions.keys.toList() }
    }

    // ---- transport ----

    private fun onHttp(request: RecordedRequest): MockResponse {
        val jwt = request.requestUrl?.queryParameter("Authorization")
        if (jwt != null && backend.validToken(jwt) == null) return jsonResponse(401, mapOf("message" to "Unauthorized"))
        return webSocketUpgrade(request, object : WebSocketListener() {
            private var client: Client? = null
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) { client = Client(webSocket).also { clients += it } }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
                client?.let { c -> c.input.write(bytes); if (!drain(c)) drop(c, true) } ?: Unit
            }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { client?.let { drop(it, true) } ?: Unit }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(lock) { client?.let { drop(it, true) } }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(lock) { client?.let { drop(it, true) } }
            }
        })
    }

    /** Closes [c]'s connection; an unexpected end publishes its will. */
    private fun drop(c: Client, unexpected: Boolean) {
        if (!clients.remove(c)) return
        c.ws.close(1000, null)
        if (unexpected) c.will?.let(::route)
    }

    /** Handles every complete packet in [c]'s input; false on a protocol error. */
    private fun drain(c: Client): Boolean {
        while (true) {
            if (c.input.size < 2) return true
            var length = 0L
            var multiplier = 1L
            var index = 1L
            while (true) {
                if (index >= c.input.size) return true // length not complete yet
                val b = c.input[index++].toInt() and 0xff
                length += (b and 0x7f) * multiplier
                multiplier *= 128
                if (b and 0x80 == 0) break
                if (index > 4) return false
            }
            if (c.input.size < index + length) return true // body not complete yet
            val header = c.input.readByte().toInt() and 0xff
            c.input.skip(index - 1)
            val body = Buffer().also { c.input.read(it, length) }
            if (!handle(c, header, body)) return false
            if (c !in clients) return true
        }
    }

    private fun Buffer.readUtf(): String = readUtf8(readShort().toLong() and 0xffff)

    private fun packet(header: Int, body: Buffer.() -> Unit): ByteArray {
        val content = Buffer().apply(body)
        val out = Buffer().writeByte(header)
        var length = content.size
        do {
            var digit = (length % 128).toInt()
            length /= 128
            if (length > 0) digit = digit or 0x80
            out.writeByte(digit)
        } while (length > 0)
        return out.apply { writeAll(content) }.readByteArray()
    }

    private fun Buffer.writeUtf(text: String) = apply { val b = text.toByteArray(); writeShort(b.size); write(b) }

    private fun handle(c: Client, header: Int, body: Buffer): Boolean {
        val type = header shr 4
        if (c.clientId == null && type != 1) return false // the first packet must be CONNECT
        when (type) {
            1 -> { // CONNECT
                if (c.clientId != null) return false
                val protocol = body.readUtf()
                val level = body.readByte().toInt()
                val flags = body.readByte().toInt() and 0xff
                body.readShort() // keep-alive
                if (!(protocol == "MQTT" && level == 4 || protocol == "MQIsdp" && level == 3)) {
                    c.send(byteArrayOf(0x20, 2, 0, 1)); return false
                }
                val id = body.readUtf().ifEmpty { "auto-" + java.util.UUID.randomUUID() }
                if (flags and 0x04 != 0) {
                    val topic = body.readUtf()
                    val payload = body.readByteArray(body.readShort().toLong() and 0xffff)
                    c.will = Message(topic, payload, (flags shr 3) and 3, flags and 0x20 != 0)
                }
                // A second connection with the same client id takes over, as MQTT requires.
                clients.filter { it !== c && it.clientId == id }.forEach { drop(it, true) }
                c.clientId = id
                c.send(byteArrayOf(0x20, 2, 0, 0))
            }
            3 -> { // PUBLISH
                val qos = (header shr 1) and 3
                val topic = body.readUtf()
                if (topic.isEmpty() || '+' in topic || '#' in topic || qos == 3) return false
                val packetId = if (qos > 0) body.readShort().toInt() and 0xffff else 0
                route(Message(topic, body.readByteArray(), qos, header and 1 != 0))
                if (qos == 1) c.send(packet(0x40) { writeShort(packetId) })
                if (qos == 2) c.send(packet(0x50) { writeShort(packetId) })
            }
            6 -> c.send(packet(0x70) { writeShort(body.readShort().toInt()) }) // PUBREL -> PUBCOMP
            4, 5, 7 -> Unit // PUBACK / PUBREC / PUBCOMP from the client: nothing is resent here
            8 -> { // SUBSCRIBE
                if (header and 0x0f != 2) return false
                val packetId = body.readShort().toInt() and 0xffff
                val granted = mutableListOf<Int>()
                val added = mutableListOf<String>()
                while (!body.exhausted()) {
                    val filter = body.readUtf()
                    val qos = body.readByte().toInt()
                    if (!validFilter(filter) || qos !in 0..2) { granted += 0x80; continue }
                    c.subscriptions[filter] = minOf(qos, 1)
                    granted += minOf(qos, 1)
                    added += filter
                }
                if (granted.isEmpty()) return false
                c.send(packet(0x90) { writeShort(packetId); granted.forEach { writeByte(it) } })
                retained.values.filter { m -> added.any { matches(it, m.topic) } }.forEach { deliver(c, it, true) }
            }
            10 -> { // UNSUBSCRIBE
                if (header and 0x0f != 2) return false
                val packetId = body.readShort().toInt() and 0xffff
                while (!body.exhausted()) c.subscriptions.remove(body.readUtf())
                c.send(packet(0xB0) { writeShort(packetId) })
            }
            12 -> c.send(byteArrayOf(0xD0.toByte(), 0)) // PINGREQ -> PINGRESP
            14 -> drop(c, false) // DISCONNECT: no will
            else -> return false
        }
        return true
    }

    private fun route(m: Message) {
        published += m
        if (m.retain) {
            if (m.payload.isEmpty()) retained.remove(m.topic) else retained[m.topic] = m
        }
        clients.filter { it.clientId != null }.forEach { deliver(it, m, false) }
    }

    private fun deliver(c: Client, m: Message, retainedCopy: Boolean) {
        val subQos = c.subscriptions.filterKeys { matches(it, m.topic) }.values.maxOrNull() ?: return
        val qos = minOf(m.qos, subQos, 1)
        c.send(packet(0x30 or (qos shl 1) or (if (retainedCopy) 1 else 0)) {
            writeUtf(m.topic)
            if (qos > 0) { c.nextPacketId = c.nextPacketId % 65535 + 1; writeShort(c.nextPacketId) }
            write(m.payload)
        })
    }

    private fun validFilter(filter: String): Boolean {
        val levels = filter.split('/')
        return filter.isNotEmpty() && levels.withIndex().all { (i, l) ->
            (l == "#" && i == levels.lastIndex) || l == "+" || ('+' !in l && '#' !in l)
        }
    }

    /** MQTT topic matching: + is one level, # the rest (including none). */
    fun matches(filter: String, topic: String): Boolean {
        val f = filter.split('/')
        val t = topic.split('/')
        for (i in f.indices) {
            if (f[i] == "#") return !(i == 0 && topic.startsWith("$"))
            if (i >= t.size) return false
            if (f[i] == "+") { if (i == 0 && topic.startsWith("$")) return false; continue }
            if (f[i] != t[i]) return false
        }
        return f.size == t.size
    }
}
