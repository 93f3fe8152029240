/*
 * Forwards native transfer progress into a StateFlow, keeping only the done count and dropping the
 * total.
 */
package link.lro.terminal

import kotlinx.coroutines.flow.MutableStateFlow
import link.lro.agent.SftpBridge

class TransferProgressCallback internal constructor(
    private val progressDone: MutableStateFlow<Long>,
) : SftpBridge.ProgressCallback {
    override fun onProgress(done: Long, total: Long) {
        progressDone.value = done
    }
}
