/*
 * Renders byte counts and second counts as short human-readable text.
 */
package link.lro.agent.ui

fun formatBytes(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    // Uses binary units: 1536 gives "1.5 KB"; format uses the default locale's decimal separator.
    bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024L * 1024L -> "%.2f MB".format(bytes / (1024.0 * 1024.0))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
}

/**
 * 3725 gives "1:02:05"; under an hour, 125 gives "02:05".
 */
fun formatUptime(secs: Long): String {
    val h = secs / 3600L
    val m = (secs % 3600L) / 60L
    val s = secs % 60L
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
