package link.lro.terminal

import androidx.compose.runtime.MutableState
import link.lro.agent.SftpBridge

/** List the entries of [dir]. Returns the parsed list, or the failure. */
internal suspend fun loadEntries(
    dir: String,
    sftpId: MutableState<Long>,
): Result<List<RemoteEntry>> =
    runCatching { parseEntries(SftpBridge.nativeSftpList(sftpId.value, dir)) }
