// Stands in for the Janus WebRTC media server (WebSocket API, subprotocol "janus-protocol") with
// the subset of the audiobridge / ptt-audiobridge plugins the SDK uses: sessions, handles, rooms
// keyed by string id (made on first join), join, configure (SDP answer built from the offer),
// self-mute/self-unmute, changeroom, leave, hangup, detach, trickle, keepalive, and the events the
// other participants of a room get. No media flows.
package ai.alo.stubs

import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class JanusServer(port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    /** [opaque]: what the participant's join or latest self-unmute carried. */
    data class ParticipantInfo(val id: String, val display: String, val muted: Boolean, val setup: Boolean, val opaque: String?)

    private class Session(val id: Long, val ws: WebSocket) { val handles = mutableMapOf<Long, Handle>() }
    private class Handle(val id: Long, val session: Session, val plugin: String) {
        var room: Room? = null; var pid = ""; var display = ""; var muted = false; var setup = false; var opaque: String? = null
    }
    private class Room(val id: String) { val members = linkedMapOf<String, Handle>(); val announcements = mutableSetOf<String>() }

    private val lock = Any()
    private val sessions = mutableMapOf<Long, Session>()
    private val rooms = mutableMapOf<String, Room>()
    private val server = startServer(port, tls) { webSocketUpgrade(it, Listener()) }

    val port: Int get() = server.port
    /** mediaServer URL handed out by the connect-arguments API. */
    val url: String = server.baseUrl(if (tls == null) "ws" else "wss") + "/janus"

    override fun close() = server.shutdown()

    // ---- admin / test API ----

    /** Starts an announcement in [roomId]: every member gets "announcement-started". */
    fun startAnnouncement(roomId: String, fileId: String = "ann-${newId()}"): String = synchronized(lock) {
        val room = rooms.getOrPut(roomId) { Room(roomId) }
        room.announcements += fileId
        room.members.values.forEach { event(it, "announcement-started", "file_id" to fileId) }
        fileId
    }

    /** Stops [fileId] (null: every announcement) in [roomId]; returns the stopped ids. */
    fun stopAnnouncement(roomId: String, fileId: String? = null): List<String> = synchronized(lock) {
        val room = rooms[roomId] ?: return emptyList()
        val stopped = room.announcements.filter { fileId == null || it == fileId }
        room.announcements -= stopped.toSet()
        stopped.forEach { f -> room.members.values.forEach { event(it, "announcement-stopped", "file_id" to f) } }
        stopped
    }

    fun participants(roomId: String): List<ParticipantInfo> = synchronized(lock) {
        rooms[roomId]?.members?.values?.map { ParticipantInfo(it.pid, it.display, it.muted, it.setup, it.opaque) }.orEmpty()
    }

    fun rooms(): Map<String, List<ParticipantInfo>> = synchronized(lock) { rooms.keys.associateWith(::participants) }

    // ---- protocol ----

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { onRequest(webSocket, text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    /** As in Janus, the sessions of a transport that went away are destroyed. */
    private fun gone(ws: WebSocket) = synchronized(lock) {
        sessions.values.filter { it.ws === ws }.forEach { s -> s.handles.values.forEach(::leaveRoom); sessions.remove(s.id) }
    }

    private fun send(ws: WebSocket, vararg fields: Pair<String, Any?>) { ws.send(jsonOf(*fields).toString()) }

    private fun newId() = Random.nextLong(1, 1L shl 53)

    private fun onRequest(ws: WebSocket, text: String) {
        val req = parseObject(text) ?: JsonObject(emptyMap())
        val janus = req.str("janus")
        val tx = req.str("transaction")
        fun reply(janus: String, vararg extra: Pair<String, Any?>) =
            send(ws, "janus" to janus, "session_id" to (req.long("session_id") ?: 0), "transaction" to tx, *extra)
        fun error(code: Int, reason: String) = reply("error", "error" to mapOf("code" to code, "reason" to reason))
        if (tx == null) return error(456, "Missing mandatory element (transaction)")
        if (janus == "create") {
            val session = Session(newId(), ws).also { sessions[it.id] = it }
            return send(ws, "janus" to "success", "transaction" to tx, "data" to mapOf("id" to session.id))
        }
        val session = sessions[req.long("session_id")] ?: return error(458, "No such session")
        // Sessions in this stub never expire. Janus destroys a session that sends no request or
        // keepalive within its session timeout, and tells the client with a "timeout" event.
        if (janus == "keepalive") return reply("ack")
        if (janus == "attach") {
            val plugin = req.str("plugin")
            if (plugin != "janus.plugin.audiobridge" && plugin != "janus.plugin.ptt-audiobridge") return error(460, "No such plugin '$plugin'")
            val handle = Handle(newId(), session, plugin).also { session.handles[it.id] = it }
            return reply("success", "data" to mapOf("id" to handle.id))
        }
        val handle = session.handles[req.long("handle_id")] ?: return error(459, "No such handle")
        when (janus) {
            "detach" -> { leaveRoom(handle); session.handles.remove(handle.id); reply("success") }
            "hangup" -> {
                reply("success")
                if (handle.setup) send(ws, "janus" to "hangup", "session_id" to session.id, "sender" to handle.id, "reason" to "Janus API")
                handle.setup = false
                leaveRoom(handle) // the audiobridge drops a participant whose PeerConnection is gone
            }
            "trickle" -> reply("ack")
            "message" -> {
                val body = req.obj("body") ?: return error(456, "Missing mandatory element (body)")
                reply("ack")
                onPluginRequest(handle, tx, body, req.obj("jsep"))
            }
            else -> error(453, "Unknown request '$janus'")
        }
    }

    /** A plugin event to [h]: the reply to request [tx], or unsolicited when [tx] is null. */
    private fun pluginEvent(h: Handle, tx: String?, data: Map<String, Any?>, jsep: Any? = null) {
        val fields = listOfNotNull("janus" to "event", "session_id" to h.session.id, "sender" to h.id, tx?.let { "transaction" to it },
            "plugindata" to mapOf("plugin" to h.plugin, "data" to data), jsep?.let { "jsep" to it })
        send(h.session.ws, *fields.toTypedArray())
    }

    private fun event(h: Handle, name: String, vararg extra: Pair<String, Any?>) =
        pluginEvent(h, null, mapOf("audiobridge" to name, "room" to h.room?.id, *extra))

    private fun others(h: Handle) = h.room?.members?.values?.filter { it !== h }.orEmpty()

    private fun describe(h: Handle) = mapOf("id" to h.pid, "display" to h.display, "setup" to h.setup, "muted" to h.muted, "talking" to false)

    private fun leaveRoom(h: Handle): Room? {
        val room = h.room ?: return null
        others(h).forEach { event(it, "leaving", "participant" to mapOf("id" to h.pid, "display" to h.display, "muted" to h.muted)) }
        room.members.remove(h.pid)
        h.room = null
        return room
    }

    private fun onPluginRequest(h: Handle, tx: String, body: JsonObject, jsep: JsonObject?) {
        fun error(code: Int, reason: String) = pluginEvent(h, tx, mapOf("audiobridge" to "event", "error_code" to code, "error" to reason))
        fun ok(answer: Any? = null) = pluginEvent(h, tx, mapOf("audiobridge" to "event", "room" to h.room?.id, "result" to "ok"), answer)
        val request = body.str("request")
        if (request != "join" && h.room == null) return error(482, "Not in a room ($request)")
        when (request) {
            "join", "changeroom" -> {
                val roomId = body.str("room") ?: return error(483, "Missing element (room)")
                if (request == "join" && h.room != null) return error(491, "Already in a room (use changeroom)")
                leaveRoom(h)
                // A room that does not exist yet is created on the spot. The Janus audiobridge
                // instead answers a join or changeroom to an unknown room with error 485 (no such
                // room).
                val room = rooms.getOrPut(roomId) { Room(roomId) }
                h.room = room; h.pid = newId().toString(); h.display = body.str("display") ?: ""; h.muted = body.bool("muted") ?: false
                h.opaque = body.str("opaque")
                room.members[h.pid] = h
                others(h).forEach { event(it, "joined", "participants" to listOf(describe(h))) }
                pluginEvent(h, tx, mapOf("audiobridge" to if (request == "join") "joined" else "roomchanged", "room" to roomId,
                    "id" to h.pid, "display" to h.display, "participants" to others(h).map(::describe)))
            }
            "configure" -> {
                body.bool("muted")?.let { h.muted = it }
                if (jsep == null) return ok()
                val offer = jsep.str("sdp")
                if (jsep.str("type") != "offer" || offer == null || !offer.startsWith("v=")) return error(465, "Invalid SDP offer")
                h.setup = true
                ok(mapOf("type" to "answer", "sdp" to answerFor(offer)))
                // In this stub, "webrtcup" is sent straight after the answer. Janus sends it only
                // once ICE and DTLS have completed on the PeerConnection.
                send(h.session.ws, "janus" to "webrtcup", "session_id" to h.session.id, "sender" to h.id)
            }
            "self-unmute", "self-mute" -> {
                h.muted = request == "self-mute"
                body.str("opaque")?.let { h.opaque = it }
                ok()
                others(h).forEach { event(it, if (h.muted) "muted" else "unmuted", "participant" to mapOf("id" to h.pid, "display" to h.display)) }
            }
            "leave" -> pluginEvent(h, tx, mapOf("audiobridge" to "left", "room" to leaveRoom(h)?.id, "id" to h.pid))
            else -> error(481, "Unknown request '$request'")
        }
    }

    /**
     * The answer to [offer]: per offer m-line one answer m-line of the same media (non-audio
     * rejected with port 0), mid mirrored, direction flipped, the offer's opus payload type, ICE and
     * DTLS attributes, and a host candidate on the first (bundled) m-line.
     */
    private fun answerFor(offer: String): String {
        val lines = offer.lines().filter { it.isNotBlank() }
        val sections = mutableListOf<MutableList<String>>()
        lines.forEach { if (it.startsWith("m=")) sections += mutableListOf(it) else sections.lastOrNull()?.add(it) }
        val mids = sections.mapIndexed { i, s -> s.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: "$i" }
        val token = { n: Int -> (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("") }
        // The ufrag, password and fingerprint are random and belong to no ICE agent or
        // certificate. Janus puts its own ICE credentials and its DTLS certificate's fingerprint
        // in the answer.
        val ice = listOf("a=ice-ufrag:${token(4)}", "a=ice-pwd:${token(24)}", "a=ice-options:trickle",
            "a=fingerprint:sha-256 " + (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }, "a=setup:active")
        val out = mutableListOf("v=0", "o=- ${newId()} 1 IN IP4 127.0.0.1", "s=Janus stand-in", "t=0 0")
        if (lines.any { it.startsWith("a=group:BUNDLE") }) out += "a=group:BUNDLE " + mids.joinToString(" ")
        sections.forEachIndexed { i, s ->
            val m = s[0].removePrefix("m=").split(" ")
            val proto = m.getOrElse(2) { "UDP/TLS/RTP/SAVPF" }
            if (m[0] != "audio") { out += listOf("m=${m[0]} 0 $proto ${m.getOrElse(3) { "0" }}", "a=mid:${mids[i]}"); return@forEachIndexed }
            val pt = s.firstOrNull { it.startsWith("a=rtpmap:") && it.contains(" opus/", true) }
                ?.substringAfter(':')?.substringBefore(' ') ?: m.getOrElse(3) { "111" }
            val direction = when (s.firstOrNull { it in setOf("a=sendonly", "a=recvonly", "a=inactive") }) {
                "a=sendonly" -> "recvonly"; "a=recvonly" -> "sendonly"; "a=inactive" -> "inactive"; else -> "sendrecv"
            }
            out += listOf("m=audio 9 $proto $pt", "c=IN IP4 127.0.0.1", "a=$direction", "a=mid:${mids[i]}") + ice
            if ("a=rtcp-mux" in s) out += "a=rtcp-mux"
            val codec = s.filter { it.startsWith("a=rtpmap:$pt ") || it.startsWith("a=fmtp:$pt ") }
            out += codec.ifEmpty { listOf("a=rtpmap:$pt opus/48000/2") }
            if (direction.startsWith("send")) out += "a=ssrc:${Random.nextInt(1, Int.MAX_VALUE)} cname:janus"
            // Nothing listens on this random port. Janus lists the candidates it actually
            // gathered.
            if (i == 0) out += listOf("a=candidate:1 1 udp 2015363327 127.0.0.1 ${Random.nextInt(20000, 40000)} typ host", "a=end-of-candidates")
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }
}
