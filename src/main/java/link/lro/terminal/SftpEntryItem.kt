/*
 * Renders one remote listing row and routes its taps. A folder tap lists that child folder through
 * openDir, and a file tap stores a download request in the pending state for the caller to act on.
 * The row itself only draws a marker, the name and, for files, a formatted size. Taps do nothing
 * while busy is true.
 */
package link.lro.terminal

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import link.lro.agent.ui.formatBytes
import link.lro.agent.ui.theme.BpAccent
import link.lro.agent.ui.theme.BpFade
import link.lro.agent.ui.theme.BpInk
import link.lro.agent.ui.theme.MonoFontFamily

@Composable
internal fun LazyItemScope.SftpEntryItem(
    entry: RemoteEntry,
    busy: Boolean,
    coroutineScope: CoroutineScope,
    context: Context,
    sftpId: MutableState<Long>,
    path: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteEntry>>,
    pending: MutableState<PendingTransfer?>,
) {
    // The click lambda is remembered on busy, scope, context and entry only; the state holders are
    // read when it runs, so a change in their values needs no new lambda.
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

/** One listing row: a folder mark or the file size beside the name. */
@Composable
fun EntryRow(entry: RemoteEntry, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (entry.isDir) "▸" else "·", color = if (entry.isDir) BpAccent else BpFade, fontFamily = MonoFontFamily)
        // Weight 1 lets the name take the free width, pushing the size to the right end.
        Text(entry.name, Modifier.weight(1f), color = BpInk, fontSize = 14.sp, fontFamily = MonoFontFamily)
        if (!entry.isDir) Text(formatBytes(entry.size), color = BpFade, fontSize = 12.sp, fontFamily = MonoFontFamily)
    }
}

/** A folder is entered; a file asks to be downloaded. Ignored while a listing or transfer runs. */
internal fun sftpBrowserOnEntry(
    busy: Boolean,
    sftpId: MutableState<Long>,
    path: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteEntry>>,
    context: Context,
    pending: MutableState<PendingTransfer?>,
    entry: RemoteEntry,
) {
    if (busy) return
    // childPath trims trailing slashes, so "/home/" plus "a.txt" gives "/home/a.txt" and root "/"
    // gives "/a.txt".
    val remote = childPath(path.value, entry.name)
    if (entry.isDir) {
        // Returns at once; the listing arrives later on the scope's coroutine.
        openDir(remote, sftpId, path, scope, loading, error, entries, context)
    } else {
        // The first argument true selects the download branch of runTransfer, which never reads
        // the null Uri.
        pending.value = PendingTransfer(true, entry.name, remote, null, entry.size)
    }
}
