/*
 * Turns a per-profile content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package link.lro.terminal

class ProfilesItemContentType(
    private val contentType: (Profile) -> Any?,
    private val items: List<Profile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
