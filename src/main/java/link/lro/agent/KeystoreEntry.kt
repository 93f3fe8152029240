package link.lro.agent

/** Запись хранилища ключей. */
data class KeystoreEntry(
    val id: Int,
    val name: String,
    val secret: String,
)
