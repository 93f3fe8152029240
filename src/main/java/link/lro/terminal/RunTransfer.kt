package link.lro.terminal

import android.content.Context
import androidx.compose.runtime.MutableState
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
