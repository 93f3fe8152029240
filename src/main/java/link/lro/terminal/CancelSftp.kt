package link.lro.terminal

import androidx.compose.runtime.MutableState
import link.lro.agent.SftpBridge

/** Ask the native side to cancel the current operation of the session; failures are ignored. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun cancelSftp(sftpId: MutableState<Long>) {
    // The session id is read when called, so cancelling with id zero also goes to the native side.
    runCatching { SftpBridge.nativeSftpCancel(sftpId.value) }
}
