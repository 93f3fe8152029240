package link.lro.agent

/**
 * The agent's run lifecycle as the **UI** sees it. This is distinct from [ConnState], which
 * only describes the wire.
 */
enum class AgentLifecycle {
    /** Fully stopped. */
    Idle,

    /** Start issued. */
    Running,

    /** A stop has been issued and the engine is still winding down. */
    Stopping;

    /** True for every state other than [Idle]. */
    val active: Boolean get() = this != Idle
}
