package link.lro.terminal

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.lro.agent.SftpBridge

internal suspend fun runTransfer(
    transfer: PendingTransfer,
    context: Context,
    cb: SftpBridge.ProgressCallback,
    sftpId: MutableState<Long>,
): String =
    if (transfer.download) {
        downloadFile(context, sftpId.value, transfer.remote, transfer.name, cb)
    } else {
        // Uploads need a source uri; a null uri throws a NullPointerException here.
        uploadFile(context, sftpId.value, transfer.uri!!, transfer.remote, transfer.name, cb)
    }

/** Pull [remote] into the Downloads folder as [name]; returns the message to show. */
internal suspend fun downloadFile(
    context: Context,
    id: Long,
    remote: String,
    name: String,
    cb: SftpBridge.ProgressCallback,
): String = withContext(Dispatchers.IO) {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val local = File(dir.apply { mkdirs() }, name)
    // A negative count is a failed or cancelled pull: its partial file is dropped.
    if (runCatching { SftpBridge.nativeSftpPull(id, remote, local.path, cb) }.getOrDefault(-1L) < 0) {
        local.delete()
        context.getString(R.string.file_download_failed)
    } else {
        context.getString(R.string.file_saved_to, local.path)
    }
}

/** Copy the picked [uri] to a temp file, then push it to [remote]; returns the message to show. */
internal suspend fun uploadFile(
    context: Context,
    id: Long,
    uri: Uri,
    remote: String,
    name: String,
    cb: SftpBridge.ProgressCallback,
): String = withContext(Dispatchers.IO) {
    val tmp = File.createTempFile("upload", null, context.cacheDir)
    try {
        val read = runCatching {
            context.contentResolver.openInputStream(uri)!!.use { i -> tmp.outputStream().use { i.copyTo(it) } }
        }
        when {
            read.isFailure -> context.getString(R.string.file_upload_failed_read)
            runCatching { SftpBridge.nativeSftpPush(id, tmp.path, remote, cb) }.getOrDefault(-1L) < 0 ->
                context.getString(R.string.file_upload_failed)
            else -> context.getString(R.string.file_uploaded, name)
        }
    } finally {
        tmp.delete()
    }
}
