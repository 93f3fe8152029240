/*
 * Maps a list index to what the key function returns for that profile.
 */
package link.lro.terminal

class ProfilesItemKey(
    private val key: (Profile) -> Any,
    private val items: List<Profile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
