package link.lro.agent

import android.content.Context
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import link.lro.core.R
import org.json.JSONObject

/** Строковое поле JSON; отсутствующее, null или пустое значение — null. */
internal fun JSONObject.optStr(key: String): String? {
    // Guards JSON null, which optString would turn into the text "null".
    if (isNull(key)) return null
    val s = optString(key)
    return s.ifBlank { null }
}

/**
 * Process-wide tunnel/auth state over ONE shared [ManagementClient].
 *
 * All tunnel management runs over the single long-lived management WebSocket.
 * The repository owns the phone-user's session (login/logout), the
 * server-authoritative tunnel list (refreshed on `bus_event` tunnel mutation
 * pushes), and per-action wiring, including the `listen_port_conflict`
 * takeover flow.
 *
 * [configureAndResume] snapshots the web endpoints; [ensureConnected] opens the
 * one socket while unlocked and reconnects WITHOUT logging out on an unexpected
 * drop (first retry after 1s ±0.5s, later ones after 5s ±2s), keeping the
 * tunnel list visible.
 */
object TunnelsRepository : ManagementClient.Listener {
    // ── Single WS over the session lifetime ──────────────────────────────────────

    /* Process-wide scope on the main dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var reconnectAttempt = 0

    /* Set by logout before close() so the resulting onClosed() doesn't
     auto-reconnect a client the user just tore down. */
    @Volatile
    private var loggingOut = false

    internal val _phase = MutableStateFlow(AuthPhase.LoggedOut)
    internal val _tunnels = MutableStateFlow<List<TunnelUi>>(emptyList())
    internal val _loading = MutableStateFlow(false)
    internal val _authError = MutableStateFlow<String?>(null)
    internal val _actionError = MutableStateFlow<String?>(null)
    internal val _conflict = MutableStateFlow<PortConflict?>(null)
    internal val _endpoints = MutableStateFlow<List<EndpointUi>>(emptyList())
    internal val _locked = MutableStateFlow(false)

    val phase: StateFlow<AuthPhase> = _phase.asStateFlow()

    /** Server-authoritative tunnel rows for this device's agent. */
    val tunnels: StateFlow<List<TunnelUi>> = _tunnels.asStateFlow()

    /** True while a tunnel list request is in flight. */
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** Authentication failure message; null when clear. */
    val authError: StateFlow<String?> = _authError.asStateFlow()

    /** Transient non-conflict action error; null when clear. */
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    /** A pending port conflict + its single Take Over action. null when none. */
    val conflict: StateFlow<PortConflict?> = _conflict.asStateFlow()

    /** The single shared management-WS link state (auth + list live over it). */
    val conn: StateFlow<WsConn> = ManagementClient.conn

    /** The user's own endpoints (create-flow picker). */
    val endpoints: StateFlow<List<EndpointUi>> = _endpoints.asStateFlow()

    /**
     * True while the app UI is locked (backgrounded); ensureConnected() stays a
     * no-op while locked.
     */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    init {
        ManagementClient.setListener(this)
    }

    /**
     * Snapshot the web endpoints derived from the agent URL and this device's
     * agent id. If a credential is already held, restore the logged-in phase in
     * the locked state.
     */
    fun configureAndResume(agentUrl: String, agentId: String?) {
        // Derived once from the agent URL.
        if (webEndpoints == null) webEndpoints = ManagementClient.deriveWeb(agentUrl)
        if (!agentId.isNullOrBlank()) {
            // A changed agent id means the listed rows belong to another agent; reload at once if
            // already authed, otherwise onAuthOk will refresh.
            val clientChanged = deviceAgentId != agentId
            deviceAgentId = agentId
            if (clientChanged && conn.value == WsConn.Authed) refresh()
        }
        // Restore the logged-in gate from a stored credential (token or creds), starting locked.
        if (_phase.value == AuthPhase.LoggedOut && (TokenStore.hasCreds() || TokenStore.isValid())) {
            // Clears a flag left set by an earlier logout so the next drop can reconnect.
            loggingOut = false
            _phase.value = AuthPhase.LoggedIn
            _locked.value = true
        }
    }

    /** No-op unless logged in or holding stored credentials. */
    fun lock() {
        if (_phase.value != AuthPhase.LoggedIn && !TokenStore.hasCreds()) return
        _locked.value = true
    }

    fun unlock() {
        _locked.value = false
        ensureConnected()
    }

    /**
     * Open the management WS if unlocked and not already authed, else refresh.
     */
    fun ensureConnected() {
        if (_locked.value) return // App backgrounded: leave the WS closed.
        // webEndpoints is only set by configureAndResume; before that there is no URL to connect
        // to.
        val ep = webEndpoints ?: return // Never configured: nothing paired yet.
        if (conn.value == WsConn.Authed) {
            refresh()
            return
        }
        // A valid token is tried before stored credentials, avoiding an HTTP login when the token
        // still works.
        if (TokenStore.isValid()) {
            // Valid token already held: reconnect directly.
            loggingOut = false
            TokenStore.token()?.let { ManagementClient.connect(ep.wsUrl, it) }
        } else if (TokenStore.hasCreds()) {
            autoRelogin()
        }
    }

    /** Re-login silently from the stored credentials, then reconnect. */
    private fun autoRelogin() {
        val ep = webEndpoints ?: return
        val username = TokenStore.username() ?: return
        val password = TokenStore.password() ?: return
        scope.launch {
            loggingOut = false
            try {
                val creds = ManagementClient.login(ep.httpBase, username, password)
                TokenStore.save(creds.jwt, creds.exp)
                ManagementClient.connect(ep.wsUrl, creds.jwt)
            } catch (e: Exception) {
                // Stored credentials that fail to log in are dropped entirely, so the next
                // ensureConnected() or onAuthError() ends at the login form instead of retrying.
                TokenStore.clear()
                _phase.value = AuthPhase.LoggedOut
                _authError.value = e.message ?: appContext.getString(R.string.err_session_expired)
            }
        }
    }

    /** Log the phone-user in over HTTP, store the token and credentials, then open the WS. */
    fun login(username: String, password: String) {
        val ep = webEndpoints ?: return
        scope.launch {
            _phase.value = AuthPhase.LoggingIn
            _authError.value = null
            loggingOut = false
            try {
                val creds = ManagementClient.login(ep.httpBase, username.trim(), password)
                TokenStore.save(creds.jwt, creds.exp)
                TokenStore.saveCreds(username.trim(), password)
                ManagementClient.connect(ep.wsUrl, creds.jwt)
            } catch (e: Exception) {
                _phase.value = AuthPhase.LoggedOut
                _authError.value = e.message ?: appContext.getString(R.string.err_login_failed)
            }
        }
    }

    /** Tear down the session and return to the Login surface. */
    fun logout() {
        // Must be set before close(): onClosed() reads it to skip the automatic reconnect.
        loggingOut = true
        ManagementClient.close()
        TokenStore.clear()
        _tunnels.value = emptyList()
        _authError.value = null
        _actionError.value = null
        _conflict.value = null
        // Unlocked on logout so the login form is shown rather than the lock screen.
        _locked.value = false
        _phase.value = AuthPhase.LoggedOut
    }

    // ── List (server-authoritative) ──────────────────────────────────────────────

    // Reconnect backoff: 1s ±0.5s for the first retry, 5s ±2s after it.
    private fun reconnectDelayMs(attempt: Int): Long {
        // Jitter spreads reconnects from many clients, e.g. attempt 0 gives 500..1500 ms and
        // attempt 3 gives 3000..7000 ms; nextLong's upper bound is exclusive, hence 501 and 2001.
        val backoff =
            if (attempt == 0) {
                Random.nextLong(-500L, 501L)
            } else {
                Random.nextLong(-2000L, 2001L)
            }
        val base = if (attempt == 0) 1000L else 5000L
        return base + backoff
    }

    /**
     * Reload this device's tunnel list with `get_tunnels` and replace the rows.
     * No-op unless the WS is authed.
     */
    fun refresh() {
        if (conn.value != WsConn.Authed) return
        // With no agent id there is nothing to list by, so the rows are emptied instead of showing
        // another agent's tunnels.
        val agentId = deviceAgentId?.takeIf { it.isNotBlank() }
        if (agentId == null) {
            _tunnels.value = emptyList()
            return
        }
        // Server-authoritative: list by the agent identity of this device.
        scope.launch {
            _loading.value = true
            try {
                val resp =
                    ManagementClient.request("get_tunnels") {
                        put("limit", 200)
                        put("offset", 0)
                        put("client_id", agentId)
                    }
                // Any other reply type leaves the current rows as they are.
                if (resp.optString("type") == "tunnels_list") {
                    val arr = resp.optJSONArray("tunnels")
                    val list = mutableListOf<TunnelUi>()
                    // Only the first 200 rows (offset 0) are requested; more are not fetched.
                    if (arr != null) for (i in 0 until arr.length()) list.add(TunnelUi.parse(arr.getJSONObject(i)))
                    _tunnels.value = list
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_load_tunnels)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Load the user's own endpoints (`get_endpoints`, mine_only) for the
     * create-flow picker.
     */
    fun fetchEndpoints() {
        if (conn.value != WsConn.Authed) return
        scope.launch {
            try {
                val resp =
                    ManagementClient.request("get_endpoints") {
                        // Only the first 500 endpoints are requested.
                        put("limit", 500)
                        put("offset", 0)
                        put("mine_only", true)
                    }
                if (resp.optString("type") == "endpoints_list") {
                    val arr = resp.optJSONArray("endpoints")
                    val list = mutableListOf<EndpointUi>()
                    if (arr != null) for (i in 0 until arr.length()) list.add(EndpointUi.parse(arr.getJSONObject(i)))
                    _endpoints.value = list
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_load_endpoints)
            }
        }
    }

    // ── Actions (each ends in refresh(); conflicts surface a PortConflict) ───────

    /**
     * Open a tunnel with this device as support_client_id, listening on
     * 127.0.0.1.
     */
    fun createTunnel(
        endpointId: String,
        listenPort: Int,
        useEncryption: Boolean,
        supportPskIndex: Int?,
        name: String?,
        allowedSources: String?
    ) {
        // The agent id, not a display name, is sent as support_client_id; without it the tunnel
        // cannot be bound to this device.
        val clientId = deviceAgentId // support_client_id: the agent id (≠ display)
        if (clientId == null) {
            _actionError.value = appContext.getString(R.string.err_device_not_agent)
            return
        }
        scope.launch {
            _actionError.value = null
            try {
                val resp =
                    ManagementClient.request("open_tunnel") {
                        put("endpoint_id", endpointId)
                        put("support_client_id", clientId)
                        // Tunnels from this flow always listen on loopback only.
                        put("listen_ip", "127.0.0.1")
                        put("listen_port", listenPort)
                        put("use_encryption", useEncryption)
                        if (supportPskIndex != null) put("support_psk_index", supportPskIndex)
                        if (!name.isNullOrBlank()) put("name", name)
                        if (!allowedSources.isNullOrBlank()) put("allowed_sources", allowedSources)
                    }
                when (resp.optString("type")) {
                    "listen_port_conflict" -> {
                        _conflict.value =
                            PortConflict(
                                tunnelId = resp.optString("tunnel_id").ifBlank { "" },
                                conflictingTunnelName =
                                    resp.optString("conflicting_tunnel_name").takeIf { it.isNotBlank() },
                                listenIp = resp.optString("listen_ip").takeIf { it.isNotBlank() },
                                listenPort = if (resp.isNull("listen_port")) null else resp.optInt("listen_port"),
                                canTakeover = resp.optBoolean("can_takeover")
                            )
                    }
                    "ok" -> refresh()
                    "error" -> _actionError.value = errLabel(resp.optString("code"), resp.optString("message"))
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_create_failed)
            }
        }
    }

    /** Activate a tunnel; [force] takes over a conflicting listen port. */
    fun activate(tunnelId: String, force: Boolean = false) {
        scope.launch {
            _actionError.value = null
            try {
                val resp =
                    ManagementClient.request("activate_tunnel") {
                        put("tunnel_id", tunnelId)
                        put("force_takeover", force)
                    }
                when (resp.optString("type")) {
                    "listen_port_conflict" -> {
                        // Unlike create, the caller's tunnelId is kept so confirmTakeover()
                        // re-activates the same tunnel.
                        _conflict.value =
                            PortConflict(
                                tunnelId = tunnelId,
                                conflictingTunnelName =
                                    resp.optString("conflicting_tunnel_name").takeIf { it.isNotBlank() },
                                listenIp = resp.optString("listen_ip").takeIf { it.isNotBlank() },
                                listenPort = if (resp.isNull("listen_port")) null else resp.optInt("listen_port"),
                                canTakeover = resp.optBoolean("can_takeover")
                            )
                    }
                    "ok" -> refresh()
                    "error" -> _actionError.value = errLabel(resp.optString("code"), resp.optString("message"))
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_activate_failed)
            }
        }
    }

    /** Edit name / allowed_sources / support PSK index. */
    fun updateTunnel(tunnelId: String, name: String?, allowedSources: String?, supportPskIndex: Int?) {
        scope.launch {
            _actionError.value = null
            try {
                val data = JSONObject()
                // Always send name and allowed_sources — even empty — so the
                // server clears them when the user blanks the field.
                data.put("name", name ?: "") // never omit: blank = "clear on server"
                data.put("allowed_sources", allowedSources ?: "")
                // An absent PSK index is omitted and so left unchanged on the server.
                if (supportPskIndex != null) data.put("support_psk_index", supportPskIndex)
                val resp =
                    ManagementClient.request("update_tunnel") {
                        put("tunnel_id", tunnelId)
                        put("data", data)
                    }
                when (resp.optString("type")) {
                    "ok" -> refresh()
                    "error" -> _actionError.value = errLabel(resp.optString("code"), resp.optString("message"))
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_update_failed)
            }
        }
    }

    /** Request this phone's device token via `register_device`. */
    suspend fun mintDeviceToken(name: String): String {
        val resp =
            ManagementClient.request("register_device") {
                put("name", name)
                put("hardware_id", NativeBridge.nativeHwId())
            }
        return when (resp.optString("type")) {
            "register_token_status" -> {
                // A register_token_status reply without a non-blank token string is treated as a
                // failure.
                resp.optJSONObject("token")?.optString("token")?.takeIf { it.isNotBlank() }
                    ?: throw IOException("Server returned no token")
            }
            "error" -> throw IOException(errLabel(resp.optString("code"), resp.optString("message")))
            else -> throw IOException("Unexpected response")
        }
    }

    /** Close a tunnel outright. */
    fun close(tunnelId: String) {
        scope.launch {
            _actionError.value = null
            try {
                val resp = ManagementClient.request("close_tunnel") { put("tunnel_id", tunnelId) }
                when (resp.optString("type")) {
                    "ok" -> refresh()
                    "error" -> _actionError.value = errLabel(resp.optString("code"), resp.optString("message"))
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_close_failed)
            }
        }
    }

    /** Deactivate a tunnel. */
    fun deactivate(tunnelId: String) {
        scope.launch {
            _actionError.value = null
            try {
                val resp = ManagementClient.request("deactivate_tunnel") { put("tunnel_id", tunnelId) }
                when (resp.optString("type")) {
                    "ok" -> refresh()
                    "error" -> _actionError.value = errLabel(resp.optString("code"), resp.optString("message"))
                }
            } catch (e: Exception) {
                _actionError.value = e.message ?: appContext.getString(R.string.err_deactivate_failed)
            }
        }
    }

    /** Activate the tunnel in the pending [conflict] with force_takeover=true. */
    fun confirmTakeover() {
        // Cleared before activating so the dialog closes; a fresh conflict reply would set it
        // again.
        val c = _conflict.value ?: return
        _conflict.value = null
        activate(c.tunnelId, force = true)
    }

    fun dismissConflict() {
        _conflict.value = null
    }

    fun clearActionError() {
        _actionError.value = null
    }

    // ── ManagementClient.Listener ────────────────────────────────────────────────

    override fun onAuthOk(authOk: JSONObject) {
        _phase.value = AuthPhase.LoggedIn
        _authError.value = null
        // A successful auth ends the backoff sequence, so the next drop retries after about 1s
        // again.
        reconnectAttempt = 0
        refresh() // reload tunnels right after the (re)connect
    }

    /**
     * A rejected token with stored credentials is recovered by a silent re-login; only without
     * them is the session cleared and the message shown.
     */
    override fun onAuthError(message: String) {
        // The token was rejected: silently re-login from the stored
        // credentials. Only without them do we drop to the login form.
        if (TokenStore.hasCreds()) {
            // autoRelogin clears the stored credentials itself if that login fails, so a second
            // rejection cannot loop here.
            autoRelogin()
            return
        }
        TokenStore.clear()
        _phase.value = AuthPhase.LoggedOut
        _authError.value = message
    }

    override fun onPush(msg: JSONObject) {
        if (msg.optString("type") == "bus_event") {
            val event = msg.optJSONObject("event") ?: return
            val mutationData = event.optJSONObject("EntityMutation")
            // Only tunnel mutations trigger a reload; other bus events are ignored.
            if (mutationData != null && mutationData.optString("entity").equals("tunnels", ignoreCase = true)) {
                refresh()
            }
        }
    }

    override fun onClosed() {
        // A drop caused by logout() must not schedule a reconnect; logout sets loggingOut before
        // close() so this check sees it.
        if (loggingOut) return
        // With neither stored credentials nor a valid token there is nothing to reconnect with;
        // only a failed first login (still LoggingIn) is turned into an unreachable-server error.
        if (!TokenStore.hasCreds() && !TokenStore.isValid()) {
            if (_phase.value == AuthPhase.LoggingIn) {
                _phase.value = AuthPhase.LoggedOut
                _authError.value = appContext.getString(R.string.err_unreachable_server)
            }
            return
        }
        // A drop with a usable credential keeps the user on the logged-in surface, so the tunnel
        // list stays visible instead of falling back to the login form.
        if (_phase.value != AuthPhase.LoggedIn) _phase.value = AuthPhase.LoggedIn
        // While locked no retry is scheduled and reconnectAttempt is left unchanged; unlock()
        // calls ensureConnected() to reopen the socket.
        if (_locked.value) return // UI backgrounded: unlock() re-opens the WS.
        // Session alive: back off, then reconnect. Tunnels stay listed.
        val delayMs = reconnectDelayMs(reconnectAttempt)
        reconnectAttempt++
        scope.launch {
            delay(delayMs)
            // The lock or logout may have happened during the delay; checking again here stops a
            // stale timer from reopening the socket.
            if (loggingOut || _locked.value) return@launch // logout/lock won the race
            // Another path such as unlock() may already have re-authed during the delay;
            // ensureConnected() would then only refresh, so it is skipped.
            if (conn.value != WsConn.Authed) ensureConnected()
        }
    }

    // ── Error labels ─────────────────────────────────────────────────────────────

    @Suppress("CyclomaticComplexMethod")
    private fun errLabel(code: String, message: String): String =
        when (code) {
            "listen_port_in_use" -> appContext.getString(R.string.err_listen_port_in_use)
            "client_not_paired" -> appContext.getString(R.string.err_client_not_paired)
            "tunnel_not_suspended" -> appContext.getString(R.string.err_tunnel_not_suspended)
            "mode_switch_timeout" -> appContext.getString(R.string.err_mode_switch_timeout)
            "mode_switch_superseded" -> appContext.getString(R.string.err_mode_switch_superseded)
            "mode_switch_cancelled" -> appContext.getString(R.string.err_mode_switch_cancelled)
            "mode_locked" -> appContext.getString(R.string.err_mode_locked)
            "no_traffic" -> appContext.getString(R.string.err_no_traffic)
            "agent_offline" -> appContext.getString(R.string.err_agent_offline)
            "invalid_input" -> appContext.getString(R.string.err_invalid_input)
            "not_found" -> appContext.getString(R.string.err_not_found)
            "forbidden" -> appContext.getString(R.string.err_forbidden)
            "user_deactivated" -> appContext.getString(R.string.err_user_deactivated)
            "email_not_verified" -> appContext.getString(R.string.err_email_not_verified)
            "org_deactivated" -> appContext.getString(R.string.err_org_deactivated)
            "account_restricted" -> appContext.getString(R.string.err_account_restricted)
            "payment_required_org_join" -> appContext.getString(R.string.err_payment_required_org_join)
            "payment_required_endpoint_grant" -> {
                appContext.getString(R.string.err_payment_required_endpoint_grant)
            }
            "client_name_in_use" -> appContext.getString(R.string.err_client_name_in_use)
            "nothing_to_update" -> appContext.getString(R.string.err_nothing_to_update)
            "insufficient_balance" -> appContext.getString(R.string.err_insufficient_balance)
            "already_exists" -> appContext.getString(R.string.err_already_exists)
            "endpoint_target_duplicate" -> appContext.getString(R.string.err_endpoint_target_duplicate)
            "psk_index_pair_mismatch" -> appContext.getString(R.string.err_psk_index_pair_mismatch)
            "endpoint_grant_target_unverified" -> {
                appContext.getString(R.string.err_endpoint_grant_target_unverified)
            }
            else -> message.ifBlank { if (code.isBlank()) appContext.getString(R.string.err_action_failed) else code }
        }

    lateinit var appContext: Context

    @Volatile
    var deviceAgentId: String? = null
        private set

    @Volatile
    private var webEndpoints: WebEndpoints? = null
}
