package link.lro.terminal

/** Connection lifecycle phase. */
enum class TermPhase {
    /**
     * Phases go in order Disconnected, Connecting, Connected.
     */
    Disconnected,
    Connecting,
    Connected
}
