/*
 * Maps a list index to its entry's key through the given key lambda.
 */
package link.lro.terminal

class SftpEntryKey(
    private val key: (RemoteEntry) -> Any,
    private val items: List<RemoteEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
