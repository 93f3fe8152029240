/*
 * Immutable column-and-row cursor position, with value equality and `copy` from the data class.
 */
package link.lro.terminal

data class TermCursor(
        val col: Int,
        val row: Int,
)
