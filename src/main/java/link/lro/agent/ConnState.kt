/*
 * Maps native integer codes to states by ordinal; unknown codes become Disconnected.
 */
package link.lro.agent

/** Состояние подключения ядра. */
enum class ConnState {
    Disconnected,
    Connecting,
    Connected,
    ;

    companion object {
        fun from(i: Int): ConnState = entries.getOrElse(i) { Disconnected }
    }
}
