/*
 * Holds an editable copy of a profile in composition state, seeded from initial or from blanks,
 * port 22 and password auth. It builds a Profile only when Save is pressed, passing it to
 * vm.saveProfile before onClose. For key auth, a document picker can load key text, and its launch
 * first calls vm.suppressNextLock. Delete appears only when editing and goes through a
 * confirmation dialog that calls vm.deleteProfile and then onClose.
 */
package link.lro.terminal

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Icon
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.UUID
import link.lro.agent.ui.*
import link.lro.agent.ui.theme.*

/** New profile ([initial] null) or edit of [initial]: fields, auth type, save, delete with confirmation. */
@Composable
internal fun ProfileEditor(vm: TerminalViewModel, initial: Profile?, onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered without keys, so every field is seeded from initial once, when the editor enters
    // composition; nothing is written back until Save.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var host by remember { mutableStateOf(initial?.host ?: "") }
    // Kept as text so the field can be empty or half-typed; portNum below does the validation.
    var port by remember { mutableStateOf(initial?.port?.toString() ?: "22") }
    var user by remember { mutableStateOf(initial?.user ?: "") }
    var auth by remember { mutableStateOf(initial?.authType ?: AuthType.PASSWORD) }
    var password by remember { mutableStateOf(initial?.password ?: "") }
    var showPassword by remember { mutableStateOf(false) }
    var key by remember { mutableStateOf(initial?.privateKey ?: "") }
    var passphrase by remember { mutableStateOf(initial?.passphrase ?: "") }
    var confirmDelete by remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled, so nothing is read and no toast appears.
    val keyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any failure while reading or decoding becomes null, which the when below reports as a
        // read failure.
        val text = runCatching { readUri(context, uri).decodeToString() }.getOrNull()
        // Picks exactly one message; only the last branch replaces the key field, with the text
        // trimmed.
        val msg = when {
            text == null -> R.string.term_key_read_failed
            // PEM and OpenSSH private keys both say so in their armour line.
            !text.contains("PRIVATE KEY") -> R.string.term_key_not_private
            else -> { key = text.trim(); R.string.term_key_imported }
        }
        toast(context, context.getString(msg))
    }
    // Null for empty text, for 0, or for anything above 65535 such as "70000"; this one value
    // drives the port field's error state and whether Save is enabled.
    val portNum = port.toIntOrNull()?.takeIf { it in 1..65535 }
    Column(Modifier.fillMaxSize()) {
        TermTopBar(
            stringResource(if (initial == null) R.string.term_new_connection else R.string.term_edit_connection),
            stringResource(R.string.term_back_cd) to onClose,
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BpTextField(name, { name = it }, stringResource(R.string.term_field_name), Modifier.fillMaxWidth())
            // Trimmed on every change, so host and user never hold leading or trailing spaces; the
            // name is trimmed only at save.
            BpTextField(host, { host = it.trim() }, stringResource(R.string.term_field_host), Modifier.fillMaxWidth())
            BpTextField(
                port,
                { port = it.filter(Char::isDigit) },
                stringResource(R.string.term_field_port),
                Modifier.fillMaxWidth(),
                isError = portNum == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            BpTextField(user, { user = it.trim() }, stringResource(R.string.term_field_username), Modifier.fillMaxWidth())
            SectionOverline(stringResource(R.string.term_auth_overline))
            // Switching auth keeps whatever was typed for the other kind in state; Save decides
            // which secrets are kept.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ToggleChip(stringResource(R.string.term_auth_password), auth == AuthType.PASSWORD) { auth = AuthType.PASSWORD }
                ToggleChip(stringResource(R.string.term_auth_private_key), auth == AuthType.KEY) { auth = AuthType.KEY }
            }
            if (auth == AuthType.PASSWORD) {
                BpTextField(
                    password,
                    { password = it },
                    stringResource(R.string.term_password),
                    Modifier.fillMaxWidth(),
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        Icon(
                            if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = stringResource(if (showPassword) R.string.term_hide_password else R.string.term_show_password),
                            tint = BpFade,
                            modifier = Modifier.clickable { showPassword = !showPassword },
                        )
                    },
                )
            } else {
                // Multi-line, since key text spans many lines.
                BpTextField(key, { key = it }, stringResource(R.string.term_field_private_key), Modifier.fillMaxWidth(), singleLine = false)
                BpButtonSecondary(
                    stringResource(R.string.term_import_key_file),
                    onClick = {
                        // The picker sends the app to the background, which would lock it.
                        vm.suppressNextLock()
                        keyLauncher.launch(arrayOf("*/*"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Always masked; unlike the password field it has no show toggle.
                BpTextField(
                    passphrase,
                    { passphrase = it },
                    stringResource(R.string.term_field_passphrase),
                    Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            // An edit keeps initial.id, a new profile gets a random UUID, and a blank name falls
            // back to the host. Example: with Private key chosen and an old password still typed,
            // the saved profile has password null and keeps only a non-empty key and passphrase.
            BpButtonPrimary(
                stringResource(R.string.term_save),
                onClick = {
                    val isKey = auth == AuthType.KEY
                    vm.saveProfile(
                        Profile(
                            id = initial?.id ?: UUID.randomUUID().toString(),
                            name = name.trim().ifEmpty { host },
                            host = host,
                            port = portNum ?: 22,
                            user = user,
                            authType = auth,
                            // Only the chosen kind of secret is kept.
                            password = password.takeIf { !isKey && it.isNotEmpty() },
                            privateKey = key.takeIf { isKey && it.isNotEmpty() },
                            passphrase = passphrase.takeIf { isKey && it.isNotEmpty() },
                        ),
                    )
                    onClose()
                },
                enabled = host.isNotEmpty() && user.isNotEmpty() && portNum != null,
                modifier = Modifier.fillMaxWidth(),
            )
            // Offered only when editing, since a new profile has no initial.id to delete.
            if (initial != null) {
                BpButtonDanger(stringResource(R.string.term_delete), { confirmDelete = true }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    // Placed after the Column and composed only while confirmDelete is set; the initial check also
    // lets initial.name and initial.id be read without null handling. Confirm clears the flag,
    // deletes by id and closes the editor.
    if (confirmDelete && initial != null) {
        BpConfirmDialog(
            stringResource(R.string.term_delete_connection_title),
            stringResource(R.string.term_delete_connection_body, initial.name),
            stringResource(R.string.term_delete),
            stringResource(R.string.term_cancel),
            onConfirm = { confirmDelete = false; vm.deleteProfile(initial.id); onClose() },
            onDismiss = { confirmDelete = false },
        )
    }
}
