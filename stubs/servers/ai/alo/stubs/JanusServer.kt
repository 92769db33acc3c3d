// Stands in for the Janus WebRTC media server (WebSocket API, subprotocol "janus-protocol") with
// the subset of the audiobridge / ptt-audiobridge plugins the SDK uses: sessions, handles, rooms
// keyed by string id, join / configure (SDP answer built from the offer) / self-mute /
// self-unmute / changeroom / leave, hangup, detach, trickle, keepalive, and the events the other
// participants of a room receive. No media flows.
package ai.alo.stubs

import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class JanusServer(private val backend: Backend, port: Int = 0, tls: StubTls? = null) : AutoCloseable {
    companion object {
        val PLUGINS = setOf("janus.plugin.audiobridge", "janus.plugin.ptt-audiobridge")
    }

    data class ParticipantInfo(val id: String, val display: String, val muted: Boolean, val setup: Boolean)

    private class Session(val id: Long, val ws: WebSocket) { val handles = mutableMapOf<Long, Handle>() }
    private class Handle(val id: Long, val session: Session, val plugin: String) {
        var room: Room? = null
        var pid = ""
        var display = ""
        var muted = false
        var setup = false
    }
    private class Room(val id: String) {
        val members = linkedMapOf<String, Handle>()
        val announcements = mutableSetOf<String>()
    }

    private val lock = Any()
    private val sessions = mutableMapOf<Long, Session>()
    private val rooms = mutableMapOf<String, Room>()
    private val server = startServer(port, tls) { webSocketUpgrade(it, Listener()) }

    val port: Int get() = server.port
    /** mediaServer URL for the connect-arguments API. */
    val url: String = server.baseUrl(if (tls == null) "ws" else "wss") + "/janus"

    override fun close() = server.shutdown()

    // ---- admin / test API ----

    /** Starts an announcement in [roomId]: every member gets "announcement-started". */
    fun startAnnouncement(roomId: String, fileId: String = "ann-" + Random.nextInt(1_000_000)): String = synchronized(lock) {
        val room = rooms.getOrPut(roomId) { Room(roomId) }
        room.announcements += fileId
        room.members.values.forEach { event(it, "announcement-started", "file_id" to fileId) }
        fileId
    }

    /** Stops one announcement (null: all of them) in [roomId]; returns the stopped file ids. */
    fun stopAnnouncement(roomId: String, fileId: String? = null): List<String> = synchronized(lock) {
        val room = rooms[roomId] ?: return emptyList()
        val stopped = room.announcements.filter { fileId == null || it == fileId }
        room.announcements -= stopped.toSet()
        stopped.forEach { f -> room.members.values.forEach { event(it, "announcement-stopped", "file_id" to f) } }
        stopped
    }

    fun participants(roomId: String): List<ParticipantInfo> = synchronized(lock) {
        rooms[roomId]?.members?.values?.map { ParticipantInfo(it.pid, it.display, it.muted, it.setup) }.orEmpty()
    }

    fun rooms(): Map<String, List<ParticipantInfo>> = synchronized(lock) { rooms.keys.associateWith(::participants) }

    // ---- protocol ----

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { onRequest(webSocket, text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    /** Like Janus when a transport goes away: its sessions are destroyed. */
    private fun gone(ws: WebSocket) = synchronized(lock) {
        sessions.values.filter { it.ws === ws }.forEach { s ->
            s.handles.values.forEach { leaveRoom(it) }
            sessions.remove(s.id)
        }
    }

    private fun send(ws: WebSocket, vararg fields: Pair<String, Any?>) { ws.send(jsonOf(*fields).toString()) }

    private fun newId() = Random.nextLong(1, 1L shl 53)

    private fun onRequest(ws: WebSocket, text: String) {
        val req = parseObject(text) ?: return send(ws, "janus" to "error", "error" to mapOf("code" to 454, "reason" to "JSON error"))
        val janus = req.str("janus")
        val tx = req.str("transaction")
        fun error(code: Int, reason: String) = send(ws, "janus" to "error", "session_id" to (req.long("session_id") ?: 0),
            "transaction" to tx, "error" to mapOf("code" to code, "reason" to reason))
        if (tx == null) return error(456, "Missing mandatory element (transaction)")
        if (janus == "create") {
            val session = Session(newId(), ws).also { sessions[it.id] = it }
            return send(ws, "janus" to "success", "transaction" to tx, "data" to mapOf("id" to session.id))
        }
        val session = sessions[req.long("session_id")] ?: return error(458, "No such session ${req.str("session_id")}")
        val sid = session.id
        when (janus) {
            "keepalive" -> send(ws, "janus" to "ack", "session_id" to sid, "transaction" to tx)
            "destroy" -> {
                session.handles.values.forEach { leaveRoom(it) }
                sessions.remove(sid)
                send(ws, "janus" to "success", "session_id" to sid, "transaction" to tx)
            }
            "attach" -> {
                val plugin = req.str("plugin")
                if (plugin !in PLUGINS) return error(460, "No such plugin '$plugin'")
                val handle = Handle(newId(), session, plugin!!).also { session.handles[it.id] = it }
                send(ws, "janus" to "success", "session_id" to sid, "transaction" to tx, "data" to mapOf("id" to handle.id))
            }
            "detach", "hangup", "trickle", "message" -> {
                val handle = session.handles[req.long("handle_id")] ?: return error(459, "No such handle ${req.str("handle_id")}")
                when (janus) {
                    "detach" -> {
                        leaveRoom(handle)
                        session.handles.remove(handle.id)
                        send(ws, "janus" to "success", "session_id" to sid, "transaction" to tx)
                    }
                    "hangup" -> {
                        send(ws, "janus" to "success", "session_id" to sid, "transaction" to tx)
                        if (handle.setup) send(ws, "janus" to "hangup", "session_id" to sid, "sender" to handle.id, "reason" to "Janus API")
                        handle.setup = false
                        leaveRoom(handle) // the audiobridge drops a participant whose PeerConnection is gone
                    }
                    "trickle" -> send(ws, "janus" to "ack", "session_id" to sid, "transaction" to tx)
                    else -> {
                        val body = req.obj("body") ?: return error(456, "Missing mandatory element (body)")
                        send(ws, "janus" to "ack", "session_id" to sid, "transaction" to tx)
                        onPluginRequest(handle, tx, body, req.obj("jsep"))
                    }
                }
            }
            else -> error(453, "Unknown request '$janus'")
        }
    }

    /** Sends a plugin event to [h]: with [tx] it is the reply to a request, without it unsolicited. */
    private fun pluginEvent(h: Handle, tx: String?, data: Map<String, Any?>, jsep: Any? = null) {
        val fields = mutableListOf<Pair<String, Any?>>("janus" to "event", "session_id" to h.session.id, "sender" to h.id)
        if (tx != null) fields += "transaction" to tx
        fields += "plugindata" to mapOf("plugin" to h.plugin, "data" to data)
        if (jsep != null) fields += "jsep" to jsep
        send(h.session.ws, *fields.toTypedArray())
    }

    private fun event(h: Handle, name: String, vararg extra: Pair<String, Any?>) =
        pluginEvent(h, null, linkedMapOf("audiobridge" to name, "room" to h.room?.id) + extra)

    private fun others(h: Handle) = h.room?.members?.values?.filter { it !== h }.orEmpty()

    private fun describe(h: Handle) = mapOf("id" to h.pid, "display" to h.display, "setup" to h.setup, "muted" to h.muted, "talking" to false)

    private fun joinRoom(h: Handle, roomId: String, body: JsonObject) {
        val room = rooms.getOrPut(roomId) { Room(roomId) }
        h.room = room
        h.pid = newId().toString()
        h.display = body.str("display") ?: ""
        h.muted = body.bool("muted") ?: false
        room.members[h.pid] = h
        others(h).forEach { event(it, "joined", "participants" to listOf(describe(h))) }
    }

    private fun leaveRoom(h: Handle): Room? {
        val room = h.room ?: return null
        others(h).forEach { event(it, "leaving", "participant" to mapOf("id" to h.pid, "display" to h.display, "muted" to h.muted)) }
        room.members.remove(h.pid)
        h.room = null
        return room
    }

    private fun onPluginRequest(h: Handle, tx: String, body: JsonObject, jsep: JsonObject?) {
        fun error(code: Int, reason: String) = pluginEvent(h, tx, mapOf("audiobridge" to "event", "error_code" to code, "error" to reason))
        fun ok(vararg extra: Pair<String, Any?>) =
            pluginEvent(h, tx, linkedMapOf("audiobridge" to "event", "room" to h.room?.id, "result" to "ok") + extra)
        val request = body.str("request")
        if (request != "join" && h.room == null) return error(482, "Not in a room ($request)")
        when (request) {
            "join", "changeroom" -> {
                val roomId = body.str("room") ?: return error(483, "Missing element (room)")
                if (request == "join" && h.room != null) return error(491, "Already in a room (use changeroom)")
                leaveRoom(h)
                joinRoom(h, roomId, body)
                val reply = if (request == "join") "joined" else "roomchanged"
                pluginEvent(h, tx, mapOf("audiobridge" to reply, "room" to roomId, "id" to h.pid, "display" to h.display,
                    "participants" to others(h).map(::describe)))
            }
            "configure" -> {
                body.bool("muted")?.let { h.muted = it }
                if (jsep == null) return ok()
                val offer = jsep.str("sdp")
                if (jsep.str("type") != "offer" || offer == null || !offer.startsWith("v=")) return error(465, "Invalid SDP offer")
                h.setup = true
                pluginEvent(h, tx, mapOf("audiobridge" to "event", "room" to h.room?.id, "result" to "ok"),
                    mapOf("type" to "answer", "sdp" to answerFor(offer)))
                send(h.session.ws, "janus" to "webrtcup", "session_id" to h.session.id, "sender" to h.id)
            }
            "self-unmute", "unmute", "self-mute", "mute" -> {
                val mute = request == "self-mute" || request == "mute"
                h.muted = mute
                ok()
                others(h).forEach {
                    event(it, if (mute) "muted" else "unmuted", "participant" to mapOf("id" to h.pid, "display" to h.display))
                }
            }
            "leave" -> {
                val room = leaveRoom(h)
                pluginEvent(h, tx, mapOf("audiobridge" to "left", "room" to room?.id, "id" to h.pid))
            }
            else -> error(481, "Unknown request '$request'")
        }
    }

    /**
     * An SDP answer to [offer]: one m-line per offer m-line (same media type, non-audio rejected
     * with port 0), mid mirrored, direction flipped, the offer's opus payload type, ICE/DTLS
     * attributes and one host candidate on the first (bundled) m-line.
     */
    private fun answerFor(offer: String): String {
        val lines = offer.split(Regex("\r?\n")).filter { it.isNotBlank() }
        val sections = mutableListOf<MutableList<String>>()
        lines.forEach { if (it.startsWith("m=")) sections += mutableListOf(it) else sections.lastOrNull()?.add(it) }
        val mids = sections.mapIndexed { i, s -> s.firstOrNull { it.startsWith("a=mid:") }?.substringAfter("a=mid:") ?: "$i" }
        val sdp = StringBuilder()
        fun line(text: String) { sdp.append(text).append("\r\n") }
        fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")
        val ufrag = token(4)
        val pwd = token(24)
        val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }
        line("v=0"); line("o=- ${newId()} 1 IN IP4 127.0.0.1"); line("s=Janus stand-in"); line("t=0 0")
        if (lines.any { it.startsWith("a=group:BUNDLE") }) line("a=group:BUNDLE " + mids.joinToString(" "))
        line("a=msid-semantic: WMS janus")
        sections.forEachIndexed { i, s ->
            val m = s[0].removePrefix("m=").split(" ")
            if (m[0] != "audio") { line("m=${m[0]} 0 ${m.getOrElse(2) { "UDP/TLS/RTP/SAVPF" }} ${m.getOrElse(3) { "0" }}"); line("a=mid:${mids[i]}"); return@forEachIndexed }
            val pt = s.firstOrNull { it.startsWith("a=rtpmap:") && it.contains(" opus/", true) }
                ?.substringAfter("a=rtpmap:")?.substringBefore(' ') ?: m.getOrElse(3) { "111" }
            val direction = when (s.firstOrNull { it in setOf("a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive") }) {
                "a=sendonly" -> "recvonly"; "a=recvonly" -> "sendonly"; "a=inactive" -> "inactive"; else -> "sendrecv"
            }
            line("m=audio 9 ${m.getOrElse(2) { "UDP/TLS/RTP/SAVPF" }} $pt")
            line("c=IN IP4 127.0.0.1")
            line("a=$direction")
            line("a=mid:${mids[i]}")
            if ("a=rtcp-mux" in s) line("a=rtcp-mux")
            line("a=ice-ufrag:$ufrag"); line("a=ice-pwd:$pwd"); line("a=ice-options:trickle")
            line("a=fingerprint:sha-256 $fingerprint"); line("a=setup:active")
            val codec = s.filter { it.startsWith("a=rtpmap:$pt ") || it.startsWith("a=fmtp:$pt ") }
            if (codec.none { it.startsWith("a=rtpmap:") }) line("a=rtpmap:$pt opus/48000/2")
            codec.forEach(::line)
            if (direction.startsWith("send")) line("a=ssrc:${Random.nextInt(1, Int.MAX_VALUE)} cname:janus")
            if (i == 0) { line("a=candidate:1 1 udp 2015363327 127.0.0.1 ${Random.nextInt(20000, 40000)} typ host"); line("a=end-of-candidates") }
        }
        return sdp.toString()
    }
}
