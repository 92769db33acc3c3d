// Stands in for the PTT mutex (floor control) WebSocket server: one lock per channel (lockId =
// channel id), taken with LOCK, kept alive with EXTEND, freed by UNLOCK, by the holder's socket
// closing or after [ttlMillis] without EXTEND; the channel's other clients hear when the floor is
// taken (LOCK/ACQUIRED_BY_SOMEONE_ELSE) and released (UNLOCK/RELEASED).
package ai.alo.stubs

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class PttMutexServer(port: Int = 0, tls: StubTls? = null, val ttlMillis: Long = 15_000) : AutoCloseable {
    /** Who holds a floor: a client connection, or (admin) another user with [conn] null. */
    data class Holder(val userId: String, val userName: String, val conn: Any?, var expiresAt: Long)

    private class Conn(val ws: WebSocket) { var channelId: String? = null; var userId = ""; var userName = ""; var context: JsonObject? = null }

    private val lock = Any()
    private val conns = mutableSetOf<Conn>()
    private val locks = mutableMapOf<String, Holder>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "ptt-mutex-ttl").apply { isDaemon = true } }
    private val server = startServer(port, tls) { webSocketUpgrade(it, Listener()) }

    val port: Int get() = server.port
    /** mutexServer URL handed out by the connect-arguments API. */
    val url: String = server.baseUrl(if (tls == null) "ws" else "wss") + "/mutex"

    init {
        timer.scheduleWithFixedDelay({
            synchronized(lock) { locks.filterValues { it.expiresAt <= System.currentTimeMillis() }.keys.forEach { free(it, null) } }
        }, 250, 250, TimeUnit.MILLISECONDS)
    }

    override fun close() { timer.shutdownNow(); server.shutdown() }

    // ---- admin / test API ----

    /** Takes the floor of [channelId] as another user, held until [releaseFloor]; false if taken. */
    fun takeFloor(channelId: String, userId: String = "admin", userName: String = userId): Boolean = synchronized(lock) {
        if (locks[channelId] != null) return false
        locks[channelId] = Holder(userId, userName, null, Long.MAX_VALUE)
        broadcast(channelId, null, "LOCK", "ACQUIRED_BY_SOMEONE_ELSE")
        true
    }

    /** Frees the floor of [channelId] whoever holds it; false if it was free. */
    fun releaseFloor(channelId: String): Boolean = synchronized(lock) { locks[channelId]?.let { free(channelId, null) } != null }

    fun holder(channelId: String): Holder? = synchronized(lock) { locks[channelId]?.copy() }

    /** Channel id -> user id holding its floor. */
    fun floors(): Map<String, String> = synchronized(lock) { locks.mapValues { it.value.userId } }

    /** Channel id -> user ids of the connected clients. */
    fun clients(): Map<String, List<String>> = synchronized(lock) { conns.filter { it.channelId != null }.groupBy({ it.channelId!! }, { it.userId }) }

    /** User id -> the context (e.g. parentId) of its latest client information, for [channelId]'s clients. */
    fun contexts(channelId: String): Map<String, JsonObject?> =
        synchronized(lock) { conns.filter { it.channelId == channelId }.associate { it.userId to it.context } }

    // ---- protocol ----

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { conns += Conn(webSocket) } }
        override fun onMessage(webSocket: WebSocket, text: String) =
            synchronized(lock) { conns.firstOrNull { it.ws === webSocket }?.let { onRequest(it, text) } ?: Unit }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(ws: WebSocket) = synchronized(lock) {
        val conn = conns.firstOrNull { it.ws === ws } ?: return
        conns -= conn
        locks.filterValues { it.conn === conn }.keys.forEach { free(it, null) }
    }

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
            conn.context = msg.obj("user")?.obj("context")
            return reply(conn.ws, "LOCK_STATUS", channelId, if (locks[channelId] != null) "IN_USE" else "FREE")
        }
        val lockId = msg.str("lockId") ?: conn.channelId ?: ""
        val holder = locks[lockId]
        val mine = holder?.conn === conn
        if (mine && (action == "LOCK" || action == "EXTEND")) holder!!.expiresAt = System.currentTimeMillis() + ttlMillis
        val status = when (action) {
            "LOCK" -> when {
                mine -> "ACQUIRED"
                holder != null -> "UNAVAILABLE"
                else -> "ACQUIRED".also {
                    locks[lockId] = Holder(conn.userId, conn.userName, conn, System.currentTimeMillis() + ttlMillis)
                    broadcast(lockId, conn, "LOCK", "ACQUIRED_BY_SOMEONE_ELSE")
                }
            }
            "UNLOCK" -> if (mine) "RELEASED".also { free(lockId, conn) } else if (holder != null) "NOT_OWNER" else "RELEASED"
            "EXTEND" -> if (mine) "EXTENDED" else if (holder != null) "NOT_OWNER" else "NOT_ACQUIRED"
            "LOCK_STATUS" -> if (holder != null) "IN_USE" else "FREE"
            else -> "UNKNOWN_ACTION"
        }
        reply(conn.ws, action, lockId, status)
    }
}
