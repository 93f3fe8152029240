package link.lro.terminal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.lro.agent.SftpBridge
import org.json.JSONArray

/** One entry of a remote folder listing. */
data class RemoteEntry(val name: String, val isDir: Boolean, val size: Long)

/** `[{"name","dir","size"}, …]` → entries in the order given; null or invalid JSON throws. */
fun parseEntries(json: String?): List<RemoteEntry> {
    val a = JSONArray(requireNotNull(json))
    return List(a.length()) { i ->
        val o = a.getJSONObject(i)
        RemoteEntry(o.getString("name"), o.optBoolean("dir"), o.optLong("size"))
    }
}

/** [name] inside the remote folder [dir]. */
internal fun childPath(dir: String, name: String): String = dir.trimEnd('/') + "/" + name

/** List the entries of [dir]. Returns the parsed list, or the failure. */
internal suspend fun loadEntries(
    dir: String,
    sftpId: MutableState<Long>,
): Result<List<RemoteEntry>> =
    runCatching { parseEntries(SftpBridge.nativeSftpList(sftpId.value, dir)) }

/** Show [dir] once listed; a failed listing keeps the current one and shows file_list_failed. */
internal fun openDir(
    dir: String,
    sftpId: MutableState<Long>,
    path: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteEntry>>,
    context: Context,
) {
    loading.value = true
    scope.launch {
        withContext(Dispatchers.IO) { loadEntries(dir, sftpId) }
            .onSuccess {
                entries.value = it
                path.value = dir
                error.value = null
            }
            .onFailure { error.value = context.getString(R.string.file_list_failed) }
        loading.value = false
    }
}
