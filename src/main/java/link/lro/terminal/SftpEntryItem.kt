package link.lro.terminal

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Binds one remote entry row to the shared browser state, so clicks can navigate, load or queue a
 * transfer.
 */
@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.SftpEntryItem(
    entry: RemoteEntry,
    busy: Boolean,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    sftpId: MutableState<Long>,
    path: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteEntry>>,
    pending: MutableState<PendingTransfer?>,
) {
    EntryRow(
        entry = entry,
        onClick =
            remember(busy, coroutineScope, context, entry) {
                {
                    sftpBrowserOnEntry(
                        busy,
                        sftpId,
                        path,
                        coroutineScope,
                        loading,
                        error,
                        entries,
                        context,
                        pending,
                        entry,
                    )
                }
            },
    )
}
