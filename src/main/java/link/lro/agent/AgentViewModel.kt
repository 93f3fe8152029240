/*
 * Passes the state flows owned by AgentRepository and TunnelsRepository straight through, so the
 * UI observes shared state instead of copies held here. On construction it resolves the server URL
 * and resumes the tunnels session with the agent id read from credentials.json, which is the same
 * file that isRegistered checks. Registration calls the native bridge on the IO dispatcher, then
 * reconfigures the tunnels session with the returned id before reporting the result. Keystore and
 * registration calls wrap native calls in runCatching, so a failure becomes an empty list, false,
 * or a failed Result. Tunnel actions forward unchanged to TunnelsRepository.
 */
package link.lro.agent

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shim — backend state lives in [AgentRepository], so the UI just reads it. Provides
 * [start]/[stop] (which start/stop [AgentService]) and the keystore helpers.
 */
class AgentViewModel(app: Application) : AndroidViewModel(app) {
    val state: StateFlow<ConnState> = AgentRepository.state
    val metrics: StateFlow<Metrics> = AgentRepository.metrics
    val resolvedMode: StateFlow<String> = AgentRepository.resolvedMode
    val authRejected: StateFlow<Boolean> = AgentRepository.authRejected
    val billing: StateFlow<Billing?> = AgentRepository.billing
    val lifecycle: StateFlow<AgentLifecycle> = AgentRepository.lifecycle

    /** This device's tunnel session. */
    val tunnelsPhase: StateFlow<AuthPhase> = TunnelsRepository.phase
    val tunnels: StateFlow<List<TunnelUi>> = TunnelsRepository.tunnels
    val tunnelsLoading: StateFlow<Boolean> = TunnelsRepository.loading
    val tunnelsAuthError: StateFlow<String?> = TunnelsRepository.authError
    val tunnelsActionError: StateFlow<String?> = TunnelsRepository.actionError
    val tunnelsConflict: StateFlow<PortConflict?> = TunnelsRepository.conflict
    val tunnelEndpoints: StateFlow<List<EndpointUi>> = TunnelsRepository.endpoints
    val tunnelsLocked: StateFlow<Boolean> = TunnelsRepository.locked

    /** Server URL: the native default, falling back to [DEFAULT_URL] when missing or blank. */
    val serverUrl: String =
        runCatching { NativeBridge.nativeDefaultUrl() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: DEFAULT_URL

    /**
     * This block sits after serverUrl because Kotlin runs initializers in textual order; placed
     * above it, serverUrl would still be unset here. deviceAgentId passes null when the device is
     * not registered.
     */
    init {
        // Resume the tunnels session for an already-registered device.
        TunnelsRepository.configureAndResume(serverUrl, deviceAgentId())
    }
    /**
     * This value is handed to AgentService on start, and "dual" is the default; nothing here
     * checks it against MODES.
     */
    var mode by mutableStateOf("dual")   // one of MODES

    private fun credsFile() = File(getApplication<Application>().filesDir, "credentials.json")
    fun isRegistered(): Boolean = credsFile().exists()

    // --- keystore (NativeBridge-backed list) ---
    fun keystore(): List<KeystoreEntry> = runCatching {
        // The native list is parsed as a JSON array of objects. A missing id becomes 0 and a
        // missing name or secret becomes an empty string, and any parse or native failure yields
        // an empty list.
        val arr = JSONArray(NativeBridge.nativeKeystoreList())
        (0 until arr.length()).map { arr.getJSONObject(it).let { j ->
            KeystoreEntry(j.optInt("id"), j.optString("name"), j.optString("secret"))
        }}
    }.getOrDefault(emptyList())

    /**
     * Name and secret are trimmed first. A non-negative native return counts as success, while a
     * negative value or a thrown exception gives false.
     */
    fun keystoreAdd(name: String, secret: String): Boolean =
        runCatching { NativeBridge.nativeKeystoreAdd(name.trim(), secret.trim()) >= 0 }.getOrDefault(false)

    fun keystoreRemove(id: Int): Boolean =
        runCatching { NativeBridge.nativeKeystoreRemove(id) }.getOrDefault(false)

    /** Registration runs natively (JNI, off the main thread); just deliver the token here. */
    fun register(token: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            // On success the Result carries the new agent id. A blank id skips reconfiguring the
            // tunnels session but is still reported to onResult as success.
            val r = withContext(Dispatchers.IO) { runCatching { NativeBridge.nativeRegister(serverUrl.trim(), token.trim()) } }
            // Registered → resume the tunnels session for the new agent id.
            r.getOrNull()?.takeIf { it.isNotBlank() }?.let {
                TunnelsRepository.configureAndResume(serverUrl, it)
            }
            onResult(r)
        }
    }

    /**
     * One-tap enrollment: mint a fresh device token via the tunnels repository, then register
     * the device with that token.
     */
    fun registerThisDevice(name: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            // A minting failure is reported straight to onResult. On success, register launches
            // its own coroutine, so onResult fires only once native registration finishes.
            runCatching { TunnelsRepository.mintDeviceToken(name.trim()) }
                .onSuccess { register(it, onResult) }
                .onFailure { onResult(Result.failure(it)) }
        }
    }

    fun start() {
        // The flag is cleared before starting so that a rejection from an earlier run does not
        // carry over into this one.
        AgentRepository.clearAuthRejected()
        AgentService.start(getApplication(), serverUrl.trim(), mode)
    }

    fun stop() { AgentService.stop(getApplication()) }

    /** This device's agent_id from the stored credentials, or null when not registered. */
    fun deviceAgentId(): String? = runCatching {
        // This gives null when the file is absent, when it is unreadable or not valid JSON, or
        // when agent_id is missing or blank.
        val f = credsFile(); if (!f.exists()) null
        else JSONObject(f.readText()).optString("agent_id").takeIf { it.isNotBlank() }
    }.getOrNull()

    // --- tunnels ---
    fun tunnelsFetchEndpoints() = TunnelsRepository.fetchEndpoints()

    fun tunnelCreate(
        endpointId: String,
        listenPort: Int,
        useEncryption: Boolean,
        supportPskIndex: Int?,
        name: String?,
        allowedSources: String?,
    ) = TunnelsRepository.createTunnel(endpointId, listenPort, useEncryption, supportPskIndex, name, allowedSources)

    fun tunnelUpdate(tunnelId: String, name: String?, allowedSources: String?, supportPskIndex: Int?) =
        TunnelsRepository.updateTunnel(tunnelId, name, allowedSources, supportPskIndex)

    fun tunnelClose(tunnelId: String) = TunnelsRepository.close(tunnelId)

    fun tunnelsLogin(username: String, password: String) = TunnelsRepository.login(username, password)
    fun tunnelsLogout() = TunnelsRepository.logout()
    fun tunnelsRefresh() = TunnelsRepository.refresh()
    fun tunnelActivate(id: String, force: Boolean = false) = TunnelsRepository.activate(id, force)
    fun tunnelDeactivate(id: String) = TunnelsRepository.deactivate(id)
    fun tunnelConfirmTakeover() = TunnelsRepository.confirmTakeover()
    fun tunnelDismissConflict() = TunnelsRepository.dismissConflict()
    fun tunnelsClearActionError() = TunnelsRepository.clearActionError()
    fun tunnelsLock() = TunnelsRepository.lock()
    fun tunnelsUnlock() = TunnelsRepository.unlock()

    companion object {
        const val DEFAULT_URL = "ws://gateway.example/"
        val MODES = listOf("dual", "client", "support", "auto")
    }
}
