package link.lro.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide live state, fed by the native callbacks and read by the UI.
 * - [state]            agent/tunnel connection state.
 * - [metrics]          live byte counters + active streams.
 * - [resolvedMode]     the agent's resolved mode (empty until reported).
 * - [authRejected] true after the server rejected our key.
 * - [billing]      the last billing info pushed by the agent, or null.
 * - [lifecycle] what the UI should show given what the user did (start/stop).
 */
object AgentRepository : NativeBridge.Callback {

    private val _state = MutableStateFlow(ConnState.Disconnected)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    private val _metrics = MutableStateFlow(Metrics())
    val metrics: StateFlow<Metrics> = _metrics.asStateFlow()

    /**
     * An empty string means no mode has been reported yet.
     */
    private val _resolvedMode = MutableStateFlow("")
    val resolvedMode: StateFlow<String> = _resolvedMode.asStateFlow()

    private val _authRejected = MutableStateFlow(false)
    val authRejected: StateFlow<Boolean> = _authRejected.asStateFlow()

    private val _billing = MutableStateFlow<Billing?>(null)
    val billing: StateFlow<Billing?> = _billing.asStateFlow()

    private val _lifecycle = MutableStateFlow(AgentLifecycle.Idle)
    val lifecycle: StateFlow<AgentLifecycle> = _lifecycle.asStateFlow()

    /** Sets the UI lifecycle; going [AgentLifecycle.Idle] also resets the wire state and metrics. */
    fun setLifecycle(v: AgentLifecycle) {
        // Lifecycle is published before the reset, so a collector may briefly see Idle alongside
        // the previous run's connection state.
        _lifecycle.value = v
        if (v == AgentLifecycle.Idle) {
            // Reset state from the previous run so a stale "connected" doesn't
            // show until the next callback lands.
            _state.value = ConnState.Disconnected
            // Only the wire state and metrics are reset here; resolvedMode, authRejected and
            // billing keep their last values into the next run.
            _metrics.value = Metrics()
        }
    }

    /** Dismiss the auth-rejected flag. */
    fun clearAuthRejected() { _authRejected.value = false }

    /**
     * The raw code is mapped through ConnState.from, so any value it does not recognise is handled
     * there, not here.
     */
    override fun onStateChanged(state: Int) {
        _state.value = ConnState.from(state)
    }

    override fun onMetrics(bytesIn: Long, bytesOut: Long, activeStreams: Int, uptimeSecs: Long) {
        _metrics.value = Metrics(bytesIn, bytesOut, activeStreams, uptimeSecs)
    }

    /**
     * Stays true until clearAuthRejected is called; a later successful connect does not clear it.
     */
    override fun onAuthRejected() { _authRejected.value = true }

    override fun onResolvedMode(mode: String) { _resolvedMode.value = mode }

    /**
     * A parse result of null clears the previously stored billing rather than keeping the old one.
     */
    override fun onBilling(json: String) { _billing.value = Billing.parse(json) }
}
