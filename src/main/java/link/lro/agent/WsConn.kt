package link.lro.agent

/** Состояние WS-соединения. */
enum class WsConn { Disconnected, Connecting, Authed, Failed }
