// Stand-in for the LRO management / gateway server (HTTP login, management and agent WebSockets).
package link.lro.stub

import java.io.File
import java.net.InetAddress
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server on loopback, state in memory: accounts from [accountsJson], login sessions, tunnels,
 * one-time device tokens, registered agents and the open sockets.
 */
class LroServer(
    accountsJson: String = File(System.getProperty("lro.server.accounts") ?: "stubs/lro-accounts.json").readText(),
) {
    private class Account(val password: String, val endpoints: List<JSONObject>)

    private class Agent(val user: String, val name: String, val secret: String)

    private class Tunnel(
        val id: String,
        val user: String,
        val endpoint: JSONObject,
        val supportId: String,
        val listenIp: String,
        val listenPort: Int,
        val useEncryption: Boolean,
        var name: String,
        var allowedSources: String,
        var supportPsk: Int?,
    ) {
        var active = false
    }

    private val accounts = HashMap<String, Account>()
    private val failures = HashMap<String, Int>() // failed logins in a row per username
    private val sessions = HashMap<String, String>() // login token → username
    private val deviceTokens = HashMap<String, Pair<String, String>>() // → (username, device name)
    private val agents = HashMap<String, Agent>()
    private val tunnels = LinkedHashMap<String, Tunnel>()
    private val mgmt = HashMap<WebSocket, String?>() // open management socket → authed username
    private val agentSocks = HashMap<WebSocket, String?>() // open agent socket → authed agent id
    private var paid = false
    private val server = MockWebServer()

    init {
        val arr = JSONObject(accountsJson).getJSONArray("accounts")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            val eps = a.optJSONArray("endpoints") ?: JSONArray()
            accounts[a.getString("username")] =
                Account(a.getString("password"), (0 until eps.length()).map { eps.getJSONObject(it) })
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@LroServer) { route(request) }
        }
    }

    /** Binds loopback on `lro.server.port` (or a free port); returns the gateway URL `ws://localhost:PORT/`. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), System.getProperty("lro.server.port")?.toInt() ?: 0)
        return "ws://localhost:${server.port}/"
    }

    fun stop() = server.shutdown()

    /** Test-only: billing answers unpaid until this says otherwise; pushed to every authed agent. */
    @Synchronized
    fun setPaid(paid: Boolean) {
        this.paid = paid
        val msg = obj("billing").put("billing", billing())
        agentSocks.forEach { (ws, id) -> if (id != null) send(ws, msg) }
    }

    /** Closes every open WebSocket, as a server restart would. */
    @Synchronized
    fun dropConnections() {
        (mgmt.keys + agentSocks.keys).forEach { it.close(1001, "going away") }
        mgmt.clear()
        agentSocks.clear()
    }

    private fun route(req: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrElse { JSONObject() }
        return when ("${req.method} ${req.path}") {
            "POST /api/login" -> login(body)
            "POST /api/agents/register" -> registerAgent(body)
            "GET /api/ws" -> MockResponse().withWebSocketUpgrade(Link(mgmt, ::onMgmt))
            "GET /api/agent" -> MockResponse().withWebSocketUpgrade(Link(agentSocks, ::onAgent))
            else -> reply(404, err("not_found", "No such route"))
        }
    }

    private fun login(b: JSONObject): MockResponse {
        val user = b.optString("username")
        val failed = failures[user] ?: 0
        if (failed >= 5) return reply(429, err("too_many_attempts", "Too many failed attempts"))
        if (accounts[user]?.password != b.optString("password")) {
            failures[user] = failed + 1
            return reply(401, err("invalid_credentials", "Wrong username or password"))
        }
        failures.remove(user)
        val token = newId()
        sessions[token] = user
        return reply(200, JSONObject().put("token", token).put("exp", System.currentTimeMillis() / 1000 + 86_400))
    }

    private fun registerAgent(b: JSONObject): MockResponse {
        val (user, name) = deviceTokens.remove(b.optString("token"))
            ?: return reply(403, err("invalid_token", "Unknown or already used token"))
        val id = newId()
        val secret = newId()
        agents[id] = Agent(user, name, secret)
        return reply(200, JSONObject().put("agent_id", id).put("secret", secret))
    }

    private fun onMgmt(ws: WebSocket, user: String?, m: JSONObject) {
        if (user != null) return send(ws, handle(user, m).put("request_id", m.opt("request_id")))
        val u = sessions[m.optString("token")]
        if (m.optString("type") != "auth" || u == null) return refuse(ws, mgmt, "auth_error", "Invalid or expired token")
        mgmt[ws] = u
        send(ws, obj("auth_ok").put("user", JSONObject().put("username", u)))
    }

    private fun onAgent(ws: WebSocket, id: String?, m: JSONObject) {
        if (id != null) {
            val n = tunnels.values.count { it.active && it.supportId == id }
            if (m.optString("type") == "ping") send(ws, obj("pong").put("active_tunnels", n))
            return
        }
        val agentId = m.optString("agent_id")
        if (m.optString("type") != "agent_auth" || agents[agentId]?.secret != m.optString("secret")) {
            return refuse(ws, agentSocks, "agent_rejected", "Unknown agent or wrong secret")
        }
        agentSocks[ws] = agentId
        val mode = m.optString("mode").let { if (it == "auto") "dual" else it }
        send(ws, obj("agent_ok").put("resolved_mode", mode).put("billing", billing()))
    }

    private fun handle(user: String, m: JSONObject): JSONObject {
        val t = tunnels[m.optString("tunnel_id")]?.takeIf { it.user == user }
        return when (m.optString("type")) {
            "get_tunnels" -> {
                val mine = tunnels.values.filter { it.user == user && it.supportId == m.optString("client_id") }
                obj("tunnels_list").put("tunnels", JSONArray(mine.page(m).map(::json)))
            }
            "get_endpoints" -> obj("endpoints_list").put("endpoints", JSONArray(accounts.getValue(user).endpoints.page(m)))
            "open_tunnel" -> open(user, m)
            "activate_tunnel" -> if (t == null) notFound() else activate(t, m.optBoolean("force_takeover"))
            "deactivate_tunnel" -> if (t == null) notFound() else { t.active = false; changed(t, "update") }
            "close_tunnel" -> if (t == null) notFound() else { tunnels.remove(t.id); changed(t, "delete") }
            "update_tunnel" -> if (t == null) notFound() else update(t, m.optJSONObject("data") ?: JSONObject())
            "register_device" -> {
                val token = newId()
                deviceTokens[token] = user to m.optString("name")
                obj("register_token_status").put("token", JSONObject().put("token", token))
            }
            else -> err("invalid_input", "Unknown request type")
        }
    }

    private fun open(user: String, m: JSONObject): JSONObject {
        val ep = accounts.getValue(user).endpoints.find { it.optString("id") == m.optString("endpoint_id") }
            ?: return err("not_found", "No such endpoint")
        val supportId = m.optString("support_client_id")
        if (agents[supportId]?.user != user) return err("client_not_paired", "The support client is not paired")
        val port = m.optInt("listen_port")
        if (port !in 1..65535) return err("invalid_input", "Listen port out of range")
        val psk = if (m.isNull("support_psk_index")) null else m.optInt("support_psk_index")
        val enc = m.optBoolean("use_encryption")
        // An encrypted tunnel needs a PSK slot on both sides, or on neither.
        if (enc && ep.isNull("psk_index") != (psk == null)) return err("psk_index_pair_mismatch", "PSK slots do not pair")
        val t = Tunnel(
            newId(), user, ep, supportId, m.optString("listen_ip", "127.0.0.1"), port, enc,
            m.optString("name"), m.optString("allowed_sources"), psk,
        )
        tunnels[t.id] = t
        changed(t, "create")
        return activate(t, false).put("tunnel_id", t.id)
    }

    /** Activates [t] unless another active tunnel of its support client holds the same listen address. */
    private fun activate(t: Tunnel, force: Boolean): JSONObject {
        val other = tunnels.values.find {
            it !== t && it.active && it.supportId == t.supportId && it.listenIp == t.listenIp && it.listenPort == t.listenPort
        }
        if (other != null) {
            // The support client is the user's own agent, so the holder is always theirs to take over.
            if (!force) {
                return obj("listen_port_conflict").put("tunnel_id", t.id).put("conflicting_tunnel_name", other.name.ifBlank { null })
                    .put("listen_ip", t.listenIp).put("listen_port", t.listenPort).put("can_takeover", true)
            }
            other.active = false
            changed(other, "update")
        }
        t.active = true
        return changed(t, "update")
    }

    private fun update(t: Tunnel, d: JSONObject): JSONObject {
        val name = if (d.has("name")) d.optString("name") else t.name
        val sources = if (d.has("allowed_sources")) d.optString("allowed_sources") else t.allowedSources
        val psk = if (d.isNull("support_psk_index")) t.supportPsk else d.optInt("support_psk_index")
        if (name == t.name && sources == t.allowedSources && psk == t.supportPsk) {
            return err("nothing_to_update", "Nothing to update")
        }
        t.name = name
        t.allowedSources = sources
        t.supportPsk = psk
        return changed(t, "update")
    }

    /** Pushes the tunnel mutation to every management socket of its user; returns `ok`. */
    private fun changed(t: Tunnel, op: String): JSONObject {
        val mutation = JSONObject().put("entity", "tunnels").put("id", t.id).put("op", op)
        val event = obj("bus_event").put("event", JSONObject().put("EntityMutation", mutation))
        mgmt.forEach { (ws, u) -> if (u == t.user) send(ws, event) }
        return obj("ok")
    }

    private fun json(t: Tunnel) = JSONObject()
        .put("id", t.id).put("name", t.name).put("status", if (t.active) "active" else "inactive")
        .put("is_active", t.active).put("listen_ip", t.listenIp).put("listen_port", t.listenPort)
        .put("client_name", t.endpoint.opt("client_name")).put("support_name", agents[t.supportId]?.name)
        .put("support_client_id", t.supportId).put("use_encryption", t.useEncryption)
        .put("stream_count", 0).put("is_mine", true).put("is_on_my_client", true)
        .put("allowed_sources", t.allowedSources).put("client_psk_index", t.endpoint.opt("psk_index"))
        .put("support_psk_index", t.supportPsk)

    // Absent (not JSON null) keys: Billing.parse's optString would read a null as "null".
    private fun billing() = JSONObject()
        .put("planActive", paid).put("planName", if (paid) "Stand-in plan" else null)
        .put("trafficRemaining", if (paid) 10L shl 30 else 0L)
        .put("inactiveReason", if (paid) null else "No active subscription")

    private fun refuse(ws: WebSocket, socks: HashMap<WebSocket, String?>, type: String, message: String) {
        send(ws, obj(type).put("message", message))
        socks.remove(ws)
        ws.close(1008, message)
    }

    private fun <T> List<T>.page(m: JSONObject) = drop(m.optInt("offset")).take(m.optInt("limit", 100))

    private fun obj(type: String) = JSONObject().put("type", type)

    private fun err(code: String, message: String) = obj("error").put("code", code).put("message", message)

    private fun notFound() = err("not_found", "No such tunnel")

    private fun send(ws: WebSocket, o: JSONObject) {
        ws.send(o.toString())
    }

    private fun reply(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun newId() = UUID.randomUUID().toString()

    /** One socket of [socks]: frames reach [onText] with the socket's authed identity (null before auth). */
    private inner class Link(
        private val socks: HashMap<WebSocket, String?>,
        private val onText: (WebSocket, String?, JSONObject) -> Unit,
    ) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@LroServer) { socks[webSocket] = null }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@LroServer) { if (webSocket in socks) onText(webSocket, socks[webSocket], JSONObject(text)) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(this@LroServer) { socks.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@LroServer) { socks.remove(webSocket) }
        }
    }
}
