package link.lro.agent

/** HTTP-база и адрес WebSocket. */
data class WebEndpoints(val httpBase: String, val wsUrl: String)
