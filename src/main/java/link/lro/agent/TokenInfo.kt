package link.lro.agent

/** JWT пользователя и время его истечения. */
data class TokenInfo(val jwt: String, val exp: Long)
