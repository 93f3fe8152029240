package link.lro.terminal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import link.lro.agent.AgentLifecycle
import link.lro.agent.AgentRepository
import link.lro.agent.AgentService
import link.lro.agent.AgentViewModel
import link.lro.agent.ConnState
import link.lro.agent.NativeBridge
import link.lro.agent.TerminalBridge
import org.json.JSONObject

/** `{"l":[…],"cx":N,"cy":N}` → cursor position (null if not the grid shape). */
fun parseCursor(
    s: String,
): TermCursor? {
    val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
    if (!o.has("l")) return null
    // Both cursor fields must exist; a grid without them yields null rather than 0,0.
    if (!o.has("cx") || !o.has("cy")) return null
    return TermCursor(o.optInt("cx", 0), o.optInt("cy", 0))
}

fun parseAppCursor(s: String): Boolean =
    runCatching { JSONObject(s).optBoolean("ak", false) }.getOrDefault(false)

fun parseMouseOn(s: String): Boolean =
    runCatching { JSONObject(s).optBoolean("mo", false) }.getOrDefault(false)

fun parseScrollback(s: String): Int =
    runCatching { JSONObject(s).optInt("sb", 0) }.getOrDefault(0)

fun isGridScreen(s: String): Boolean = runCatching { JSONObject(s).has("l") }.getOrDefault(false)

/**
 * Decode full-screen text into rows of runs. Grid format is
 * `{"l":[[{run},…], …]}` — each row a JSON array of run objects `{t,f,g,b,rv}`
 * (−1 = default color). Anything else becomes one plain run per line.
 */
fun parseScreen(s: String): List<List<TermRun>> {
    val o = runCatching { JSONObject(s) }.getOrNull()
    // Invalid JSON or JSON without "l" both take the plain-text path, so "" gives one empty row.
    if (o == null || !o.has("l")) {
        // Not the grid format: one plain run per line.
        return s.split("\n").map { line ->
            listOf(TermRun(line, -1, -1, false))
        }
    }
    // "l" that is not an array yields no rows.
    val lines = o.optJSONArray("l") ?: return emptyList()
    val out = mutableListOf<List<TermRun>>()
    for (i in 0 until lines.length()) {
        // Non-array rows are skipped, so row indices can shift relative to the source.
        val arr = lines.optJSONArray(i) ?: continue
        val row = mutableListOf<TermRun>()
        for (j in 0 until arr.length()) {
            val r = arr.optJSONObject(j) ?: continue
            row.add(
                TermRun(
                    text = r.optString("t"),
                    fg = r.optInt("f", -1),
                    bg = r.optInt("g", -1),
                    bold = r.optBoolean("b", false),
                    reverse = r.optBoolean("rv", false),
                ),
            )
        }
        out.add(row)
    }
    return out
}

fun statusScreen(text: String): List<List<TermRun>> =
    listOf(listOf(TermRun(text, -1, -1, false)))

class TerminalViewModel(app: Application) : AndroidViewModel(app) {
    // --- Agent: state observed from the process-singleton AgentRepository; lifecycle from AgentService ---
    val agentLifecycle: StateFlow<AgentLifecycle> = AgentRepository.lifecycle

    // sticky Ctrl: toggled by the extra-keys row
    private val _ctrlActive = MutableStateFlow(false)
    val ctrlActive: StateFlow<Boolean> = _ctrlActive.asStateFlow()
    // sticky Shift: same highlight semantics
    private val _shiftActive = MutableStateFlow(false)
    val shiftActive: StateFlow<Boolean> = _shiftActive.asStateFlow()

    // set when connecting starts, cleared when the tunnel reaches Connected (success) or is rejected/times out (failure)
    private val _connectingAgent = MutableStateFlow(false)
    val connectingAgent: StateFlow<Boolean> = _connectingAgent.asStateFlow()
    // non-null IFF connecting failed and the tunnel never came up; the value is the i18n error key
    private val _agentConnectError = MutableStateFlow<String?>(null)
    val agentConnectError: StateFlow<String?> = _agentConnectError.asStateFlow()

    /**
     * Registration is judged only by whether this file exists; its contents are not read.
     */
    fun isAgentRegistered(): Boolean = File(getApplication<Application>().filesDir, "credentials.json").exists()

    // returns the configured url or the default one
    private fun getAgentUrl(): String {
        val u = runCatching { NativeBridge.nativeDefaultUrl() }.getOrNull()
        // The fallback is used both when the native call throws and when it returns null or a
        // blank string.
        return if (!u.isNullOrBlank()) u else AgentViewModel.DEFAULT_URL
    }

    // Start the agent runner via AgentService.
    fun startAgent() {
        // The rejection flag is cleared before the service starts; otherwise a rejection left from
        // an earlier run would end the next wait at once as a failure.
        AgentRepository.clearAuthRejected()   // reset sticky rejection flag for the new start
        AgentService.start(getApplication(), getAgentUrl(), "dual")
    }

    fun stopAgent() {
        AgentService.stop(getApplication())
    }

    fun toggleCtrl() { _ctrlActive.value = !_ctrlActive.value }
    fun toggleShift() { _shiftActive.value = !_shiftActive.value }
    fun resetCtrl() { _ctrlActive.value = false }
    // Clear both sticky Ctrl and Shift.
    fun clearModifiers() { _ctrlActive.value = false; _shiftActive.value = false }
    // true when the terminal view is showing (a session is open).
    fun terminalActive(): Boolean = _openProfileId.value != null

    fun clearAgentConnectError() { _agentConnectError.value = null }

    // Start the agent, wait for the tunnel to connect, then open the SSH session.
    // On auth rejection or timeout an error key is published instead.
    fun startAgentThenConnect(profile: Profile) {
        _agentConnectError.value = null

        _connectingAgent.value = true
        startAgent()

        viewModelScope.launch {
            val ok = awaitAgentConnected()
            // This is cleared on both outcomes, before the branch, so the busy state never
            // outlives the wait.
            _connectingAgent.value = false
            if (ok) {
                openConnection(profile)
            } else {
                // The rejection flag is read after the wait has ended. If it is still false, the
                // failure counts as a timeout, since withTimeoutOrNull returns null and the wait
                // yields false.
                _agentConnectError.value = if (AgentRepository.authRejected.value)
                    "agent_auth_rejected" else "agent_connect_timeout"
            }
        }
    }

    // Single wait: resolves true on Connected, false on auth rejection or timeout.
    // combine() emits on every state/authRejected change; first() picks the terminal one.
    private suspend fun awaitAgentConnected(timeoutMs: Long = 25_000): Boolean =
        withTimeoutOrNull(timeoutMs) {
            // Each change to either flow pushes a new pair, and first() takes the first pair that
            // is Connected or rejected. If both are true at once, Connected wins, because the
            // result reads only the state.
            combine(AgentRepository.state, AgentRepository.authRejected) { s, ar -> s to ar }
                .first { (s, ar) -> s == ConnState.Connected || ar }
                .let { (s, _) -> s == ConnState.Connected }
        } ?: false

    // when set, the next lock() call is skipped once
    private var skipNextLock = false
    fun suppressNextLock() { skipNextLock = true }

    // --- profiles ---
    private val _profiles = MutableStateFlow<List<Profile>>(emptyList())
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()
    fun refreshProfiles() { _profiles.value = ProfileStore.list() }
    fun saveProfile(p: Profile) { ProfileStore.save(p); refreshProfiles() }
    fun deleteProfile(id: String) { ProfileStore.delete(id); refreshProfiles() }

    // --- local backup: opt-in auto-sync ---
    private val _backupEnabled = MutableStateFlow(ProfileStore.backupEnabled())
    val backupEnabled: StateFlow<Boolean> = _backupEnabled.asStateFlow()
    fun refreshBackup() { _backupEnabled.value = ProfileStore.backupEnabled() }
    // enable: sets the backup passphrase
    fun enableBackup(pass: String) { ProfileStore.setBackupPassphrase(pass); refreshBackup() }
    // disable: turns the backup off
    fun disableBackup() { ProfileStore.disableBackup(); refreshBackup() }
    fun backupBlobExists(): Boolean = ProfileStore.hasBackupBlob()
    fun restorePending(): Boolean = ProfileStore.restorePending()

    // --- backup export / import ---
    // portable export byte blob protected by the given passphrase
    fun exportBytes(pass: String): ByteArray = ProfileStore.exportBytes(pass)
    // export byte blob protected by the stored backup passphrase
    fun exportBytesWithBackupPass(): ByteArray = ProfileStore.exportBytesWithBackupPass()
    // restore the local backup blob using the backup passphrase; returns the profile count restored
    fun restoreFromBlob(pass: String): Result<Int> =
        runCatching { ProfileStore.restoreFromBlob(pass) }
            .onSuccess {
                // Both flows are refreshed only on success, so a failed restore leaves the shown
                // list and backup flag as they were.
                refreshProfiles()
                refreshBackup()
            }
    // parse + apply an import blob; returns the number of profiles imported
    fun importBytes(bytes: ByteArray, pass: String): Result<Int> =
        runCatching { ProfileStore.importBytes(bytes, pass) }
            .onSuccess { refreshProfiles() }

    // --- lock gate ---
    private val _locked = MutableStateFlow(ProfileStore.hasAny())
    val locked: StateFlow<Boolean> = _locked.asStateFlow()
    // lock when there are profiles, unless a skip was requested
    fun lock() {
        // The skip flag is used once, and is spent even when there are no profiles and nothing
        // would have been locked.
        if (skipNextLock) { skipNextLock = false; return }
        if (ProfileStore.hasAny()) _locked.value = true
    }
    fun unlock() { _locked.value = false; refreshProfiles() }

    // --- tabs ---
    // a popup when the last tab closes with the agent running, offering to stop it; dismissed by the viewer
    private val _offerStopAgent = MutableStateFlow(false)
    val offerStopAgent: StateFlow<Boolean> = _offerStopAgent.asStateFlow()
    fun clearOfferStopAgent() { _offerStopAgent.value = false }

    private val _sessions = MutableStateFlow<List<TermSession>>(emptyList())
    val sessions: StateFlow<List<TermSession>> = _sessions.asStateFlow()
    // non-null = a connection's terminal view is open
    private val _openProfileId = MutableStateFlow<String?>(null)
    val openProfileId: StateFlow<String?> = _openProfileId.asStateFlow()
    private val _active = MutableStateFlow<TermSession?>(null)
    val active: StateFlow<TermSession?> = _active.asStateFlow()
    private var viewCols = 80
    private var viewRows = 24

    fun noteViewport(cols: Int, rows: Int) {
        // Values below 1 are ignored, so the last valid size is kept (starting at 80x24) and a
        // zero-sized layout never reaches a session.
        if (cols >= 1) viewCols = cols
        if (rows >= 1) viewRows = rows
        // size the active session to this view
        _active.value?.resize(viewCols, viewRows)
    }

    fun sessionsFor(profileId: String) = _sessions.value.filter { it.profile.id == profileId }

    // open the last live tab, or create the first one if none exist
    fun openConnection(profile: Profile) {
        val live = sessionsFor(profile.id)
        // With no live tab this falls through to addTab, which also sets the open profile and the
        // active tab.
        if (live.isEmpty()) { addTab(profile); return }
        _openProfileId.value = profile.id
        // The newest tab of this profile becomes active, since tabs are appended in creation
        // order.
        _active.value = live.last()
    }

    // always creates a fresh tab
    fun addTab(profile: Profile) {
        val s = TermSession(getApplication(), profile)
        // The session starts at the last size noted, before it is published as active;
        // noteViewport resizes it later if the view changes.
        s.start(viewCols, viewRows)
        _sessions.value = _sessions.value + s
        _openProfileId.value = profile.id
        _active.value = s
    }

    // Submit a corrected password after an auth failure. Only once the session reaches
    // Connected is the password persisted to the profile, so a failed attempt never overwrites a good one.
    // Completes with whether it was saved.
    fun submitPasswordRetry(session: TermSession, password: String): Deferred<Boolean> {
        val profile = session.profile
        return viewModelScope.async {
            session.retryWithPassword(password)
            // Retrying can move the phase back to Connecting, so this waits for the first phase
            // past it; only Connected saves the password, and any other outcome leaves the stored
            // profile as it was.
            val connected = session.phase.first { it != TermPhase.Connecting } == TermPhase.Connected && !session.authFailed.value
            if (connected) {
                saveProfile(profile.copy(authType = AuthType.PASSWORD, password = password))
            }
            connected
        }
    }
    fun switchTab(s: TermSession) { _active.value = s }
    fun closeTab(s: TermSession) {
        s.close()
        _sessions.value = _sessions.value - s
        val remaining = sessionsFor(s.profile.id)
        // The new active tab is taken only from this profile's remaining tabs, never from another
        // profile's. It becomes null when none are left.
        if (_active.value == s) _active.value = remaining.lastOrNull()
        // last tab of this connection closed → back to the list
        if (remaining.isEmpty()) {
            _openProfileId.value = null
            // last tab globally closed while the agent runs: offer to stop it
            if (_sessions.value.isEmpty() && agentLifecycle.value == AgentLifecycle.Running)
                _offerStopAgent.value = true
        }
    }
    fun backToList() { _openProfileId.value = null; clearModifiers() }

    /**
     * All native terminals are closed when the ViewModel is cleared, not only the tabs it tracks.
     */
    override fun onCleared() { TerminalBridge.nativeTermCloseAll() }
}
