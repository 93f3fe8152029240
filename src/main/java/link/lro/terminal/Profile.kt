package link.lro.terminal

/** A saved SSH connection. */
data class Profile(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val user: String,
    val authType: AuthType,
    val password: String? = null,
    val privateKey: String? = null,
    val passphrase: String? = null,
)
