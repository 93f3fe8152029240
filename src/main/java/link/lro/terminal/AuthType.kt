package link.lro.terminal

/** How a profile signs in: password, or private key with an optional passphrase. */
enum class AuthType { PASSWORD, KEY }
