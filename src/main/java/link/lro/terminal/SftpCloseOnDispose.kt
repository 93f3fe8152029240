/*
 * Closes the native SFTP session when this composable leaves composition, skipping id zero and
 * ignoring close failures.
 */
package link.lro.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import link.lro.agent.SftpBridge

// Close the native session when leaving composition.
@Composable
@Suppress("ModifierMissing")
fun SftpCloseOnDispose(sftpId: MutableState<Long>) {
    // Keyed on the state holder, so onDispose reads whatever id it holds at disposal.
    DisposableEffect(sftpId) {
        onDispose { if (sftpId.value != 0L) runCatching { SftpBridge.nativeSftpClose(sftpId.value) } }
    }
}
