package link.lro.agent

import android.content.Context
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import link.lro.core.R
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The phone user's HTTP login and the one management WebSocket: token auth, typed requests
 * answered by the reply with the same `request_id`, and pushes (frames without one).
 */
object ManagementClient {
    interface Listener {
        fun onAuthOk(authOk: JSONObject)

        fun onAuthError(message: String)

        fun onPush(msg: JSONObject)

        /** The socket dropped or was closed; not called for a rejected auth. */
        fun onClosed()
    }

    private val http = OkHttpClient()
    private lateinit var appContext: Context

    @Volatile
    private var listener: Listener? = null

    @Volatile
    private var ws: WebSocket? = null
    private val nextId = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JSONObject>>()

    private val _conn = MutableStateFlow(WsConn.Disconnected)
    val conn: StateFlow<WsConn> = _conn.asStateFlow()

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    fun setListener(l: Listener) {
        listener = l
    }

    /** `ws(s)://host:port/...` → `http(s)://host:port` and `ws(s)://host:port/api/ws`. */
    fun deriveWeb(agentUrl: String): WebEndpoints {
        val url = agentUrl.trim().replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http").toHttpUrl()
        val base = url.resolve("/")!!.toString().removeSuffix("/")
        return WebEndpoints(base, "ws" + base.removePrefix("http") + "/api/ws")
    }

    /** POST `/api/login`; failures throw with a message fit to show as the auth error. */
    suspend fun login(httpBase: String, username: String, password: String): TokenInfo =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("username", username).put("password", password).toString()
            val req = Request.Builder()
                .url("$httpBase/api/login")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            val resp =
                try {
                    http.newCall(req).execute()
                } catch (e: IOException) {
                    throw IOException(appContext.getString(R.string.err_unreachable_server), e)
                }
            resp.use {
                when {
                    it.code == 401 -> throw IOException(appContext.getString(R.string.err_invalid_credentials))
                    it.code == 429 -> throw IOException(appContext.getString(R.string.err_too_many_attempts))
                    !it.isSuccessful -> throw IOException(appContext.getString(R.string.err_login_failed_code, it.code))
                }
                val j = JSONObject(it.body!!.string())
                TokenInfo(j.getString("token"), j.optLong("exp"))
            }
        }

    /** Opens the socket (replacing any earlier one) and authenticates with [token]. */
    @Synchronized
    fun connect(wsUrl: String, token: String) {
        val old = ws
        detach(old, WsConn.Connecting)
        old?.cancel()
        _conn.value = WsConn.Connecting
        ws = http.newWebSocket(Request.Builder().url(wsUrl).build(), Socket(token))
    }

    fun close() {
        val w = ws
        if (detach(w, WsConn.Disconnected)) {
            w?.close(1000, null)
            listener?.onClosed()
        }
    }

    /** Sends `{type, request_id, ...}` and awaits the reply; throws when not connected or on a drop. */
    suspend fun request(type: String, build: JSONObject.() -> Unit): JSONObject {
        val id = nextId.incrementAndGet()
        val reply = CompletableDeferred<JSONObject>()
        // Registered before ws is read, so a detach racing with us fails this request too.
        pending[id] = reply
        try {
            val w = ws
            val msg = JSONObject().put("type", type).put("request_id", id).apply(build)
            // No message: each caller shows its own fallback text.
            if (w == null || _conn.value != WsConn.Authed || !w.send(msg.toString())) throw IOException()
            return reply.await()
        } finally {
            pending.remove(id)
        }
    }

    /** Forgets [w] if it is the current socket and fails its pending requests; false otherwise. */
    private fun detach(w: WebSocket?, state: WsConn): Boolean {
        synchronized(this) {
            if (w == null || w !== ws) return false
            ws = null
        }
        _conn.value = state
        pending.values.forEach { it.completeExceptionally(IOException()) }
        return true
    }

    private class Socket(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("type", "auth").put("token", token).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== ws) return // replaced or closed
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            when {
                msg.has("request_id") -> pending[msg.optLong("request_id")]?.complete(msg)
                msg.optString("type") == "auth_ok" -> {
                    _conn.value = WsConn.Authed
                    listener?.onAuthOk(msg)
                }
                msg.optString("type") == "auth_error" -> {
                    detach(webSocket, WsConn.Failed)
                    webSocket.close(1000, null)
                    listener?.onAuthError(msg.optStr("message") ?: appContext.getString(R.string.err_authentication_failed))
                }
                else -> listener?.onPush(msg)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (detach(webSocket, WsConn.Disconnected)) listener?.onClosed()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (detach(webSocket, WsConn.Disconnected)) listener?.onClosed()
        }
    }
}
