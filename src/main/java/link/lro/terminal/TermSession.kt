package link.lro.terminal

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import link.lro.agent.TerminalBridge

// One live terminal. Owns the native terminal session and the
// grid/cursor/status state.
class TermSession(
    private val context: Context,
    val profile: Profile,
) : TerminalBridge.Callback {

    // Native terminal id; 0 when disconnected.
    private var id: Long = 0L

    // Password from the auth retry flow, tried on the next connect.
    @Volatile
    private var passwordOverride: String? = null

    private val _phase = MutableStateFlow(TermPhase.Connecting)
    val phase: StateFlow<TermPhase> = _phase.asStateFlow()

    // Terminal grid. Starts as the "connecting" status text; replaced by the
    // screen payloads once callbacks arrive.
    private val _screen = MutableStateFlow(statusScreen(context.getString(R.string.tvm_connecting, profile.host, profile.port)))
    val screen: StateFlow<List<List<TermRun>>> = _screen.asStateFlow()

    // Connect failure + authentication failure (drives the reconnect/auth UI).
    private val _connectFailed = MutableStateFlow(false)
    val connectFailed: StateFlow<Boolean> = _connectFailed.asStateFlow()
    private val _isStatus = MutableStateFlow(true)
    val isStatus: StateFlow<Boolean> = _isStatus.asStateFlow()
    private val _authFailed = MutableStateFlow(false)
    val authFailed: StateFlow<Boolean> = _authFailed.asStateFlow()

    // Cursor position + application-cursor-keys mode, parsed from the payload.
    private val _cursor = MutableStateFlow<TermCursor?>(null)
    val cursor: StateFlow<TermCursor?> = _cursor.asStateFlow()
    private val _appCursor = MutableStateFlow(false)
    val appCursor: StateFlow<Boolean> = _appCursor.asStateFlow()

    // Whether the running program has mouse reporting enabled.
    private val _mouseOn = MutableStateFlow(false)
    val mouseOn: StateFlow<Boolean> = _mouseOn.asStateFlow()

    // Local scrollback depth (lines above the viewport).
    private val _sbCount = MutableStateFlow(0)
    val sbCount: StateFlow<Int> = _sbCount.asStateFlow()

    // Last-known size, so reconnect()/start() can allocate a new terminal before
    // any resize() is called.
    private var curCols = 80
    private var curRows = 24

    // Sends a left-button click at the given cell as an xterm SGR mouse
    // press + release. No-op when not connected.
    fun sendMouse(col: Int, row: Int) {
        if (id == 0L) return
        // Clamped so a negative cell index still yields a valid 1-based coordinate; column 0
        // becomes x=1, and column -3 also becomes x=1.
        val x = (col + 1).coerceAtLeast(1)
        val y = (row + 1).coerceAtLeast(1)
        // SGR press+release at 1-based viewport coords.
        TerminalBridge.nativeTermWrite(id, "\u001B[<0;$x;${y}M")
        TerminalBridge.nativeTermWrite(id, "\u001B[<0;$x;${y}m")
    }

    fun start(cols: Int, rows: Int) {
        // A live terminal is never replaced here, so a second start() cannot leak the first native
        // id.
        if (id != 0L) return
        // Sizes below 1 keep the last-known grid, so start(0, 0) connects at 80x24 when nothing
        // else is known.
        if (cols >= 1) curCols = cols
        if (rows >= 1) curRows = rows
        _phase.value = TermPhase.Connecting
        _connectFailed.value = false
        _authFailed.value = false
        _cursor.value = null
        _sbCount.value = 0
        _screen.value = statusScreen(context.getString(R.string.tvm_connecting, profile.host, profile.port))
        // The entered password takes precedence over the stored one. Key material and passphrase
        // are passed as empty unless the profile uses KEY auth.
        id = TerminalBridge.nativeTermConnect(
            profile.host, profile.port, profile.user,
            passwordOverride ?: profile.password ?: "",
            if (profile.authType == AuthType.KEY) profile.privateKey ?: "" else "",
            if (profile.authType == AuthType.KEY) profile.passphrase ?: "" else "",
            curCols, curRows, this,
        )
        // A zero id means the native side never allocated a terminal, so no callback will arrive
        // to leave Connecting.
        if (id == 0L) {
            _screen.value = statusScreen(context.getString(R.string.tvm_start_failed))
            _phase.value = TermPhase.Disconnected
        }
    }

    // Writes raw input to the terminal.
    fun send(text: String) {
        if (id == 0L || text.isEmpty()) return
        TerminalBridge.nativeTermWrite(id, text)
    }

    // Tell the remote side the grid changed.
    fun resize(cols: Int, rows: Int) {
        if (cols < 1 || rows < 1) return
        // An unchanged size sends nothing, so repeated layout passes don't flood the remote side.
        if (cols == curCols && rows == curRows) return
        curCols = cols
        curRows = rows
        // While disconnected the size is still recorded so the next start() uses it.
        if (id != 0L) TerminalBridge.nativeTermResize(id, cols, rows)
    }

    // Intentional teardown of the native terminal.
    fun close() {
        if (id != 0L) TerminalBridge.nativeTermClose(id)
        id = 0L
        _phase.value = TermPhase.Disconnected
    }

    // Starts a fresh connection with the profile's own credentials.
    fun reconnect() {
        // Both retry paths do nothing while connected; call close() first to force a new session.
        if (id != 0L) return
        passwordOverride = null
        start(curCols, curRows)
    }

    // Retry the connection with the entered password.
    fun retryWithPassword(password: String) {
        if (id != 0L) return
        passwordOverride = password
        start(curCols, curRows)
    }

    fun clearAuthFailed() { _authFailed.value = false }

    // ---- TerminalBridge.Callback ----

    override fun onScreen(screen: String) {
        // Failure flags are only ever set here and cleared by start() or clearAuthFailed(), so
        // they persist across later screens.
        if (screen.startsWith("connect failed")) _connectFailed.value = true
        if (screen.startsWith("authentication failed") || screen.startsWith("auth error")) _authFailed.value = true
        _isStatus.value = !isGridScreen(screen)
        _screen.value = parseScreen(screen)
        _cursor.value = parseCursor(screen)
        _appCursor.value = parseAppCursor(screen)
        _mouseOn.value = parseMouseOn(screen)
        _sbCount.value = parseScrollback(screen)
        // The first payload of any kind, including a failure status, moves Connecting to
        // Connected.
        if (_phase.value == TermPhase.Connecting) _phase.value = TermPhase.Connected
    }

    override fun onClosed() {
        // Zeroing the id makes send, sendMouse and resize no-ops and lets reconnect() proceed.
        id = 0L
        _cursor.value = null
        _phase.value = TermPhase.Disconnected
    }
}
