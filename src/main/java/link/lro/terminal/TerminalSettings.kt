package link.lro.terminal

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import link.lro.agent.ui.*
import link.lro.agent.ui.theme.*

private const val EXPORT_FILE_NAME = "lro-terminal-profiles.bin"

/** Settings: backup & sync, export / import, and the entry to the LRO agent. */
@Composable
internal fun TerminalSettings(vm: TerminalViewModel, onBack: () -> Unit, onOpenAgent: () -> Unit) {
    val context = LocalContext.current
    val backupEnabled = vm.backupEnabled.collectAsStateWithLifecycle()
    val profiles = vm.profiles.collectAsStateWithLifecycle()
    val showChangePass = remember { mutableStateOf(false) }
    val showDisable = remember { mutableStateOf(false) }
    val showExportPass = remember { mutableStateOf(false) }
    val pendingExport = remember { mutableStateOf<ByteArray?>(null) }
    var pendingImport by remember { mutableStateOf<ByteArray?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        val bytes = pendingExport.value
        pendingExport.value = null
        if (uri == null || bytes == null) return@rememberLauncherForActivityResult
        val ok = runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }.isSuccess
        toast(context, context.getString(if (ok) R.string.tset_toast_profiles_exported else R.string.tset_toast_export_failed))
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching { readUri(context, uri) }
            .onSuccess { pendingImport = it }
            .onFailure { toast(context, context.getString(R.string.tset_toast_read_failed)) }
    }
    Column(Modifier.fillMaxSize()) {
        TermTopBar(stringResource(R.string.tset_title), stringResource(R.string.tset_back) to onBack)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Called directly: these objects fail when handed over as a composable lambda.
            BpCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BackupSyncContent(backupEnabled, vm.backupBlobExists(), vm, showChangePass, showDisable, context)()
                }
            }
            BpCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ExportImportContent(vm, backupEnabled, profiles, pendingExport, showExportPass, exportLauncher, importLauncher)()
                }
            }
            BpCard(Modifier.clickable(onClick = onOpenAgent)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(Icons.Outlined.Hub, contentDescription = null, tint = BpAccent, modifier = Modifier.size(22.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.tset_lro_agent_title), color = BpInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.tset_lro_agent_subtitle), color = BpFade, fontSize = 12.sp)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = BpFade)
                }
            }
        }
    }
    if (showChangePass.value) {
        BpDialog(stringResource(R.string.tset_dlg_change_pass_title), stringResource(R.string.tset_dlg_change_pass_body), { showChangePass.value = false }) {
            PassphraseInline(confirm = true, actionLabel = stringResource(R.string.tset_save)) { pass ->
                vm.enableBackup(pass)
                showChangePass.value = false
                toast(context, context.getString(R.string.tset_toast_passphrase_changed))
            }
            BpButtonSecondary(stringResource(R.string.tset_cancel), { showChangePass.value = false }, modifier = Modifier.fillMaxWidth())
        }
    }
    if (showDisable.value) {
        BpConfirmDialog(
            stringResource(R.string.tset_dlg_disable_title),
            stringResource(R.string.tset_dlg_disable_body),
            stringResource(R.string.tset_turn_off),
            stringResource(R.string.tset_cancel),
            onConfirm = {
                showDisable.value = false
                vm.disableBackup()
                toast(context, context.getString(R.string.tset_toast_backup_off))
            },
            onDismiss = { showDisable.value = false },
        )
    }
    if (showExportPass.value) {
        BpDialog(stringResource(R.string.tset_dlg_encrypt_export_title), stringResource(R.string.tset_dlg_encrypt_export_body), { showExportPass.value = false }) {
            PassphraseInline(confirm = true, actionLabel = stringResource(R.string.tset_export)) { pass ->
                showExportPass.value = false
                launchExport(vm, exportLauncher, pendingExport, vm.exportBytes(pass))
            }
            BpButtonSecondary(stringResource(R.string.tset_cancel), { showExportPass.value = false }, modifier = Modifier.fillMaxWidth())
        }
    }
    pendingImport?.let { bytes ->
        BpDialog(stringResource(R.string.tset_dlg_import_title), stringResource(R.string.tset_dlg_import_body), { pendingImport = null }) {
            PassphraseInline(confirm = false, actionLabel = stringResource(R.string.tset_import)) { pass ->
                pendingImport = null
                vm.importBytes(bytes, pass).fold(
                    onSuccess = { toast(context, context.getString(R.string.tset_toast_imported, it)) },
                    onFailure = { toast(context, context.getString(R.string.tset_toast_import_failed)) },
                )
            }
            BpButtonSecondary(stringResource(R.string.tset_cancel), { pendingImport = null }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Export: with backup on, the file is sealed with the backup passphrase and goes straight to the
 * create-file picker; otherwise the passphrase dialog asks for one first.
 */
internal fun startExport(
    vm: TerminalViewModel,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    backupEnabled: State<Boolean>,
    pendingExport: MutableState<ByteArray?>,
    showExportPass: MutableState<Boolean>,
) {
    if (backupEnabled.value) {
        launchExport(vm, exportLauncher, pendingExport, vm.exportBytesWithBackupPass())
    } else {
        showExportPass.value = true
    }
}

// Keeps the bytes for the picker's result, which writes them to the chosen file.
private fun launchExport(
    vm: TerminalViewModel,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<ByteArray?>,
    bytes: ByteArray,
) {
    pendingExport.value = bytes
    vm.suppressNextLock()
    exportLauncher.launch(EXPORT_FILE_NAME)
}

/** ON / OFF badge of the backup. */
@Composable
internal fun StatusPill(active: Boolean) {
    BpBadge(stringResource(if (active) R.string.tset_status_on else R.string.tset_status_off), if (active) BpSuccess else BpFade)
}

/** Passphrase field (+ confirmation when [confirm]) and the action button, enabled once they agree. */
@Composable
internal fun PassphraseInline(confirm: Boolean, actionLabel: String, onAction: (String) -> Unit) {
    var pass by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val mismatch = confirm && again.isNotEmpty() && again != pass
    BpTextField(
        pass,
        { pass = it },
        stringResource(R.string.tset_passphrase),
        Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
    )
    if (confirm) {
        BpTextField(
            again,
            { again = it },
            stringResource(R.string.tset_confirm_passphrase),
            Modifier.fillMaxWidth(),
            isError = mismatch,
            visualTransformation = PasswordVisualTransformation(),
        )
    }
    if (mismatch) Text(stringResource(R.string.tset_passphrases_mismatch), color = BpDanger, fontSize = 12.sp)
    BpButtonPrimary(
        actionLabel,
        onClick = { onAction(pass); pass = ""; again = "" },
        enabled = pass.isNotEmpty() && (!confirm || again == pass),
        modifier = Modifier.fillMaxWidth(),
    )
}
