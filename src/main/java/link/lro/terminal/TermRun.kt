package link.lro.terminal

// A run of same-styled cells on one row.
data class TermRun(val text: String, val fg: Int, val bg: Int, val bold: Boolean, val reverse: Boolean = false)
