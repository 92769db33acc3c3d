// Stands in for the PTT mutex (floor control) WebSocket server: one lock per channel, taken with
// LOCK, kept alive with EXTEND, freed by UNLOCK, by the holder's socket closing or after [ttlMillis]
// without EXTEND; the other clients of the channel hear when the floor is taken and released.
package ai.alo.stubs

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class PttMutexServer(
    port: Int = 0,
    tls: StubTls? = null,
    /** A lock not extended for this long is freed. */
    val ttlMillis: Long = 15_000,
) : AutoCloseable {
    /** A holder is a client connection, or (admin) another user with no connection. */
    data class Holder(val userId: String, val userName: String, val conn: Any?, var expiresAt: Long)

    private class Conn(val ws: WebSocket) {
        var channelId: String? = null
        var userId = ""
        var userName = ""
    }

    private val lock = Any()
    private val conns = mutableSetOf<Conn>()
    private val locks = mutableMapOf<String, Holder>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ptt-mutex-ttl").apply { isDaemon = true } }
    private val server = startServer(port, tls) { webSocketUpgrade(it, Listener()) }

    val port: Int get() = server.port
    /** mutexServer URL for the connect-arguments API. */
    val url: String = server.baseUrl(if (tls == null) "ws" else "wss") + "/mutex"

    init {
        timer.scheduleWithFixedDelay({ expire() }, 250, 250, TimeUnit.MILLISECONDS)
    }

    override fun close() {
        timer.shutdownNow()
        server.shutdown()
    }

    // ---- admin / test API ----

    /** Takes the floor of [channelId] as another user (held until [releaseFloor]); false if held. */
    fun takeFloor(channelId: String, userId: String = "admin", userName: String = userId): Boolean = synchronized(lock) {
        if (holderOf(channelId) != null) return false
        locks[channelId] = Holder(userId, userName, null, Long.MAX_VALUE)
        broadcast(channelId, null, "LOCK", "ACQUIRED_BY_SOMEONE_ELSE")
        true
    }

    /** Frees the floor of [channelId] whoever holds it; false if it was free. */
    fun releaseFloor(channelId: String): Boolean = synchronized(lock) {
        if (holderOf(channelId) == null) return false
        free(channelId, null)
        true
    }

    fun holder(channelId: String): Holder? = synchronized(lock) { holderOf(channelId)?.copy() }

    /** Channel id -> user id holding its floor. */
    fun floors(): Map<String, String> = synchronized(lock) { locks.mapValues { it.value.userId } }

    /** Channel id -> user ids of the connected clients that sent their client information. */
    fun clients(): Map<String, List<String>> = synchronized(lock) {
        conns.filter { it.channelId != null }.groupBy({ it.channelId!! }, { it.userId })
    }

    // ---- protocol ----

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { conns += Conn(webSocket) } }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            conns.firstOrNull { it.ws === webSocket }?.let { onRequest(it, text) } ?: Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(ws: WebSocket) = synchronized(lock) {
        val conn = conns.firstOrNull { it.ws === ws } ?: return
        conns -= conn
        locks.filterValues { it.conn === conn }.keys.forEach { free(it, null) }
    }

    private fun holderOf(channelId: String) = locks[channelId]

    private fun reply(ws: WebSocket, action: String, lockId: String, status: String) {
        ws.send(jsonOf("action" to action, "lockId" to lockId, "lockStatus" to status).toString())
    }

    /** Tells every client of [channelId] except [except]. */
    private fun broadcast(channelId: String, except: Conn?, action: String, status: String) =
        conns.filter { it.channelId == channelId && it !== except }.forEach { reply(it.ws, action, channelId, status) }

    private fun free(channelId: String, except: Conn?) {
        locks.remove(channelId)
        broadcast(channelId, except, "UNLOCK", "RELEASED")
    }

    private fun expire() = synchronized(lock) {
        val now = System.currentTimeMillis()
        locks.filterValues { it.expiresAt <= now }.keys.forEach { free(it, null) }
    }

    private fun onRequest(conn: Conn, text: String) {
        val msg = parseObject(text) ?: return
        val action = msg.str("action") ?: if (msg.containsKey("channelId")) "CLIENT_INFORMATION" else ""
        if (action == "CLIENT_INFORMATION") {
            val channelId = msg.str("channelId") ?: ""
            // Moving to another channel gives up a lock held on the previous one.
            conn.channelId?.takeIf { it != channelId && locks[it]?.conn === conn }?.let { free(it, conn) }
            conn.channelId = channelId
            conn.userId = msg.obj("user")?.str("id") ?: ""
            conn.userName = msg.obj("user")?.str("name") ?: ""
            return reply(conn.ws, "LOCK_STATUS", channelId, if (holderOf(channelId) != null) "IN_USE" else "FREE")
        }
        val lockId = msg.str("lockId") ?: conn.channelId ?: ""
        val holder = holderOf(lockId)
        val mine = holder != null && holder.conn === conn
        when (action) {
            "LOCK" -> when {
                mine -> { holder!!.expiresAt = System.currentTimeMillis() + ttlMillis; reply(conn.ws, action, lockId, "ACQUIRED") }
                holder != null -> reply(conn.ws, action, lockId, "UNAVAILABLE")
                else -> {
                    locks[lockId] = Holder(conn.userId, conn.userName, conn, System.currentTimeMillis() + ttlMillis)
                    reply(conn.ws, action, lockId, "ACQUIRED")
                    broadcast(lockId, conn, "LOCK", "ACQUIRED_BY_SOMEONE_ELSE")
                }
            }
            "UNLOCK" -> when {
                mine -> { free(lockId, conn); reply(conn.ws, action, lockId, "RELEASED") }
                holder != null -> reply(conn.ws, action, lockId, "NOT_OWNER")
                else -> reply(conn.ws, action, lockId, "RELEASED")
            }
            "EXTEND" -> if (mine) {
                holder!!.expiresAt = System.currentTimeMillis() + ttlMillis
                reply(conn.ws, action, lockId, "EXTENDED")
            } else reply(conn.ws, action, lockId, if (holder != null) "NOT_OWNER" else "NOT_ACQUIRED")
            "LOCK_STATUS" -> reply(conn.ws, action, lockId, if (holder != null) "IN_USE" else "FREE")
            else -> reply(conn.ws, action, lockId, "UNKNOWN_ACTION")
        }
    }
}
