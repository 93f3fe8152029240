/*
 * Renders the backup and synchronize section of the terminal settings as a composable object that
 * the caller builds with its state holders. One of three layouts is chosen from the live
 * `backupEnabled` state and the fixed `canRestore` flag. The change-passphrase and turn-off
 * buttons only set the caller-owned `showChangePass` and `showDisable` flags. The passphrase forms
 * call the view model directly and report the outcome with a toast.
 */
package link.lro.terminal

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import link.lro.agent.ui.BpButtonSecondary
import link.lro.agent.ui.SectionOverline
import link.lro.agent.ui.theme.BpFade
import link.lro.agent.ui.theme.BpInk

/**
 * BACKUP & SYNCHRONIZE content. When backup is enabled: change-passphrase
 * button + "turn off backup". When `canRestore`: a backup was found —
 * offer restore-by-passphrase or enabling backup with a new passphrase.
 * Neither: just the enable-backup passphrase form.
 */
internal class BackupSyncContent(
    private val backupEnabled: State<Boolean>,
    private val canRestore: Boolean,
    private val vm: TerminalViewModel,
    private val showChangePass: MutableState<Boolean>,
    private val showDisable: MutableState<Boolean>,
    private val context: Context,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever a composable
     * lambda is expected. Reading `backupEnabled.value` here makes the section recompose when
     * backup is toggled, but `canRestore` is only read from the constructor.
     */
    @Composable
    override fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionOverline(stringResource(R.string.tset_backup_sync_overline))
            Spacer(modifier = Modifier.weight(1f))
            // The pill mirrors the same state that picks the branch below, so the two never
            // disagree.
            StatusPill(active = backupEnabled.value)
        }
        Text(
            text = stringResource(R.string.tset_backup_sync_body),
            color = BpFade,
            fontSize = 13.sp,
            lineHeight = 19.5.sp,
        )
        // The enabled branch wins, so if backup is on and a backup was also found, the restore
        // form is hidden.
        if (backupEnabled.value) {
            BpButtonSecondary(
                stringResource(R.string.tset_change_passphrase),
                onClick = { showChangePass.value = true },
                modifier = Modifier.fillMaxWidth(),
            )
            BpButtonSecondary(
                stringResource(R.string.tset_turn_off_backup),
                onClick = { showDisable.value = true },
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (canRestore) {
            // A backup was found — restore it by its passphrase, or set a
            // brand-new one.
            Text(
                text = stringResource(R.string.tset_backup_found),
                color = BpInk,
                fontSize = 13.sp,
                lineHeight = 19.5.sp,
            )
            // Restore passes `confirm` as false, unlike both enable-backup forms.
            PassphraseInline(
                confirm = false,
                actionLabel = stringResource(R.string.tset_restore),
                onAction = { pass ->
                    val r = vm.restoreFromBlob(pass)
                    if (r.isSuccess) {
                        // `getOrThrow` cannot throw here because `isSuccess` was just checked. Its
                        // success value fills the placeholder in the restored toast.
                        toast(context, context.getString(R.string.tset_toast_restored, r.getOrThrow()))
                    } else {
                        // Every failure from `restoreFromBlob` is reported as a wrong passphrase,
                        // whatever the cause.
                        toast(context, context.getString(R.string.tset_toast_wrong_passphrase))
                    }
                },
            )
            Spacer(modifier = Modifier.size(6.dp))
            Text(
                text = stringResource(R.string.tset_set_new_passphrase),
                color = BpFade,
                fontSize = 12.sp,
            )
            // This is the same enable form as in the final branch. The toast follows
            // `enableBackup` without inspecting any result from it.
            PassphraseInline(
                confirm = true,
                actionLabel = stringResource(R.string.tset_enable_backup),
                onAction = { pass ->
                    vm.enableBackup(pass)
                    toast(context, context.getString(R.string.tset_toast_backup_enabled))
                },
            )
        } else {
            // Reached only when backup is off and no backup was found.
            PassphraseInline(
                confirm = true,
                actionLabel = stringResource(R.string.tset_enable_backup),
                onAction = { pass ->
                    vm.enableBackup(pass)
                    toast(context, context.getString(R.string.tset_toast_backup_enabled))
                },
            )
        }
    }
}
