package link.lro.terminal

import android.net.Uri

/** State for a pending file transfer. */
internal data class PendingTransfer(
    /** true = download, false = upload. */
    val download: Boolean,
    /** File name. */
    val name: String,
    /** The remote path of the transfer. */
    val remote: String,
    /** The local content URI, if any. */
    val uri: Uri?,
    /** The file's size in bytes. */
    val size: Long,
)
