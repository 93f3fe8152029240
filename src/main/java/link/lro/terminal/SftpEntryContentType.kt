/*
 * Adapts a per-entry content-type lambda to an index lookup over a fixed entry list.
 */
package link.lro.terminal

class SftpEntryContentType(
    private val contentType: (RemoteEntry) -> Any?,
    private val items: List<RemoteEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
