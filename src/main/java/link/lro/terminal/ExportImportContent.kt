/*
 * Renders the export and import section of the terminal settings. The export button hands the
 * launcher and the `pendingExport` and `showExportPass` states to `startExport`. The import button
 * opens a document picker through `importLauncher`. Both launchers are supplied by the caller, and
 * their results are delivered to it rather than handled here.
 */
package link.lro.terminal

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import link.lro.agent.ui.BpButtonPrimary
import link.lro.agent.ui.BpButtonSecondary
import link.lro.agent.ui.SectionOverline
import link.lro.agent.ui.theme.BpFade

/** EXPORT & IMPORT content. */
internal class ExportImportContent(
    private val vm: TerminalViewModel,
    private val backupEnabled: State<Boolean>,
    private val profiles: State<List<Profile>>,
    private val pendingExport: MutableState<ByteArray?>,
    private val showExportPass: MutableState<Boolean>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionOverline(stringResource(R.string.tset_export_import_overline))
        Text(
            text = stringResource(R.string.tset_export_import_body),
            color = BpFade,
            fontSize = 13.sp,
            lineHeight = 19.5.sp,
        )
        // Reading `profiles.value` makes the button re-enable or disable on recomposition. With an
        // empty profile list, export cannot start.
        BpButtonPrimary(
            label = stringResource(R.string.tset_export_to_file),
            onClick = { startExport(vm, exportLauncher, backupEnabled, pendingExport, showExportPass) },
            enabled = profiles.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        )
        // `suppressNextLock` runs before `launch`, so the view model is told before the picker
        // activity opens.
        BpButtonSecondary(
            label = stringResource(R.string.tset_import_from_file),
            onClick = {
                vm.suppressNextLock()
                importLauncher.launch(arrayOf("application/octet-stream", "*/*"))
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
