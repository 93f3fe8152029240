/*
 * A function object that accepts any value, including null, and always returns null.
 */
package link.lro.terminal

object ProfilesItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
