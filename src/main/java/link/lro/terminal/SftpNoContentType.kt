package link.lro.terminal

/** Default content type for the entry list: every row gets `null`. */
object SftpNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every row in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
