package link.lro.agent

/** Конфликт порта при прослушивании. */
data class PortConflict(
    val tunnelId: String,
    val conflictingTunnelName: String?,
    val listenIp: String?,
    val listenPort: Int?,
    val canTakeover: Boolean,
)
