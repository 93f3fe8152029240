/*
 * Manages this device's tunnels through the AgentViewModel. The entry screen picks sign-in, the
 * unlock gate or the list from the auth phase and lock flows. It locks whenever the host lifecycle
 * reaches ON_STOP. The list refreshes on entry and shows a card per tunnel with an activate
 * switch, inline editing and a close confirmation, plus a takeover dialog whenever the view model
 * reports a port conflict. The create and edit forms hand their values to the view model and
 * return at once; outcomes arrive later through its error and conflict flows.
 */
package link.lro.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import link.lro.agent.AgentViewModel
import link.lro.agent.AuthPhase
import link.lro.agent.EndpointUi
import link.lro.agent.KeystoreEntry
import link.lro.agent.TunnelUi
import link.lro.agent.ui.theme.BpFade
import link.lro.agent.ui.theme.BpInk
import link.lro.agent.ui.theme.BpOverlay
import link.lro.agent.ui.theme.BpSuccess
import link.lro.agent.ui.theme.BpWarning
import link.lro.core.R

/**
 * This device's tunnels: sign-in while signed out, an unlock gate while locked (the screen
 * locks whenever it leaves the foreground), else the list.
 */
@Composable
fun TunnelsScreen(vm: AgentViewModel) {
    val phase by vm.tunnelsPhase.collectAsStateWithLifecycle()
    val locked by vm.tunnelsLocked.collectAsStateWithLifecycle()
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves if the owner changes, and it is removed on dispose
    // so a screen no longer shown does not keep locking.
    DisposableEffect(owner) {
        // ON_STOP fires when the app goes to the background or another activity covers it, so
        // coming back always meets the unlock gate.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) vm.tunnelsLock()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    when {
        // Sign-in takes precedence over the lock: while not logged in, the form shows whatever the
        // lock flag says. LoggingIn keeps the form up with its spinner.
        phase != AuthPhase.LoggedIn -> LoginForm(vm, loggingIn = phase == AuthPhase.LoggingIn)
        locked -> Locked(vm)
        else -> TunnelList(vm)
    }
}

/** Account sign-in (e-mail or username and password) → [AgentViewModel.tunnelsLogin]. */
@Composable
fun LoginForm(vm: AgentViewModel, loggingIn: Boolean) {
    val error by vm.tunnelsAuthError.collectAsStateWithLifecycle()
    // The typed credentials are local state and are lost when the form leaves composition, as it
    // does after a successful login.
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    BpScreen {
        SectionTitle(stringResource(R.string.tun_manage_tunnels))
        BpHint(stringResource(R.string.tun_signin_subtitle))
        BpTextField(user, { user = it }, stringResource(R.string.tun_email_or_username), Modifier.testTag("tun_user"), enabled = !loggingIn)
        BpTextField(
            password,
            { password = it },
            stringResource(R.string.tun_password),
            Modifier.testTag("tun_password"),
            enabled = !loggingIn,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton({ show = !show }) {
                    // The icon shows the action a tap would take: hide while the password is
                    // visible, show while it is masked.
                    Icon(
                        if (show) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        stringResource(if (show) R.string.tun_hide_password else R.string.tun_show_password),
                        tint = BpFade,
                    )
                }
            },
        )
        error?.let { ErrorBanner(it) }
        // The user name must be non-blank, but the password only non-empty, so an all-space
        // password is accepted and sent untrimmed.
        BpButtonPrimary(
            stringResource(if (loggingIn) R.string.tun_signing_in else R.string.tun_sign_in),
            // Stays enabled while signing in so the spinner sits on the accent fill; taps are ignored.
            { if (!loggingIn) vm.tunnelsLogin(user, password) },
            enabled = user.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            icon = if (loggingIn) ({ BpSpinner(BpOverlay) }) else null,
        )
    }
}

@Composable
private fun Locked(vm: AgentViewModel) {
    val context = LocalContext.current
    // Resolved during composition, since stringResource cannot be called from the click handler.
    val prompt = stringResource(R.string.tun_unlock_prompt)
    // Cleared implicitly on success: the view model unlocks, Locked leaves composition and this
    // state goes with it.
    var error by remember { mutableStateOf<String?>(null) }
    BpScreen {
        SectionTitle(stringResource(R.string.tun_tunnels_locked))
        BpButtonPrimary(
            stringResource(R.string.tun_unlock),
            {
                // With no fragment activity behind the context, the tap does nothing. Otherwise
                // success unlocks through the view model and failure text shows below.
                context.fragmentActivity()?.let { a -> promptUnlock(a, onSuccess = { vm.tunnelsUnlock() }, onError = { error = it }, title = prompt) }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { ErrorBanner(it) }
    }
}

/**
 * Only a null name gets the fallback; an empty or blank name is shown as it is.
 */
@Composable
private fun TunnelUi.title(): String = name ?: stringResource(R.string.tun_tunnel_fallback)

@Composable
private fun TunnelList(vm: AgentViewModel) {
    val tunnels by vm.tunnels.collectAsStateWithLifecycle()
    val loading by vm.tunnelsLoading.collectAsStateWithLifecycle()
    val actionError by vm.tunnelsActionError.collectAsStateWithLifecycle()
    val conflict by vm.tunnelsConflict.collectAsStateWithLifecycle()
    // Read once per visit: keys added in Settings show the next time this list opens.
    val keys = remember { vm.keystore() }
    // Creating replaces the whole list with the form rather than opening a dialog; the list's own
    // remembered state survives.
    var creating by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf<TunnelUi?>(null) }
    // Runs once when the list enters composition. Returning from the create form does not leave
    // TunnelList, so it does not refetch; the refresh button does.
    LaunchedEffect(Unit) { vm.tunnelsRefresh() }
    if (creating) {
        CreateTunnel(vm, keys) { creating = false }
    } else BpScreen {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionOverline(stringResource(R.string.tun_tunnels_overline), Modifier.weight(1f))
            BpButtonSecondary(stringResource(R.string.tun_refresh), { vm.tunnelsRefresh() })
            BpButtonSecondary(stringResource(R.string.tun_new), { creating = true })
        }
        actionError?.let { ErrorBanner(it, stringResource(R.string.tun_dismiss), { vm.tunnelsClearActionError() }) }
        // The empty hint shows only when not loading. Existing cards stay visible during a
        // refresh.
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BpSpinner(BpFade)
                BpHint(stringResource(R.string.tun_loading))
            }
        } else if (tunnels.isEmpty()) {
            BpHint(stringResource(R.string.tun_empty_state))
        }
        // Close only marks the tunnel; the dialog below confirms it.
        tunnels.forEach { t -> TunnelCard(vm, t, keys) { closing = t } }
        BpButtonSecondary(stringResource(R.string.tun_sign_out), { vm.tunnelsLogout() }, modifier = Modifier.fillMaxWidth())
    }
    closing?.let { t ->
        BpConfirmDialog(
            stringResource(R.string.tun_close_tunnel_q),
            stringResource(R.string.tun_close_confirm_msg, t.title()),
            stringResource(R.string.tun_close_tunnel),
            stringResource(R.string.tun_cancel),
            onConfirm = {
                vm.tunnelClose(t.id)
                closing = null
            },
            onDismiss = { closing = null },
        )
    }
    // If the conflicting tunnel is not in the list, the text falls back to "this tunnel".
    conflict?.let { c ->
        val mine = tunnels.firstOrNull { it.id == c.tunnelId }?.title() ?: stringResource(R.string.tun_this_tunnel)
        val text = listOfNotNull(
            c.listenPort?.let { stringResource(R.string.tun_takeover_addr, "${c.listenIp ?: "0.0.0.0"}:$it") }
                ?: stringResource(R.string.tun_takeover_no_addr),
            c.conflictingTunnelName?.let { stringResource(R.string.tun_takeover_by_name, it) },
            if (c.canTakeover) stringResource(R.string.tun_takeover_suffix, mine) else null,
        ).joinToString(" ")
        // Without canTakeover, the confirm button is null and only dismiss is offered. Confirm
        // does not clear the dialog here; it stays until the view model clears the conflict.
        BpConfirmDialog(
            stringResource(R.string.tun_listen_port_in_use),
            text,
            if (c.canTakeover) stringResource(R.string.tun_take_over) else null,
            stringResource(R.string.tun_dismiss),
            onConfirm = { vm.tunnelConfirmTakeover() },
            onDismiss = { vm.tunnelDismissConflict() },
        )
    }
}

@Composable
private fun TunnelCard(vm: AgentViewModel, t: TunnelUi, keys: List<KeystoreEntry>, onClose: () -> Unit) {
    // Keyed by the tunnel id, so an open editor is not carried over to another tunnel that lands
    // in this position after a refresh.
    var editing by remember(t.id) { mutableStateOf(false) }
    BpCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.title(), Modifier.weight(1f), color = BpInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                BpBadge(t.status, if (t.isActive) BpSuccess else BpFade)
            }
            t.listenAddr?.let { BpHint(stringResource(R.string.tun_listen_addr, it)) }
            // Reuses the active-streams label from the Home metrics.
            BpHint(stringResource(R.string.sc_active_streams) + ": " + t.streamCount)
            t.errorMessage?.let { DiagnosticBanner(it, isError = true) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BpHint(stringResource(R.string.tun_activate))
                Spacer(Modifier.weight(1f))
                // The switch shows t.isActive, so it only moves once the view model's list changes
                // after the activate or deactivate call.
                Switch(
                    t.isActive,
                    { if (it) vm.tunnelActivate(t.id) else vm.tunnelDeactivate(t.id) },
                    Modifier.testTag("tun_active"),
                )
            }
            if (editing) {
                EditTunnel(vm, t, keys) { editing = false }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BpButtonSecondary(stringResource(R.string.tun_edit_tunnel), { editing = true })
                    BpButtonSecondary(stringResource(R.string.tun_close_tunnel), onClose)
                }
            }
        }
    }
}

@Composable
private fun EditTunnel(vm: AgentViewModel, t: TunnelUi, keys: List<KeystoreEntry>, onDone: () -> Unit) {
    // Seeded when the editor opens; later list updates do not overwrite the text being edited.
    var name by remember { mutableStateOf(t.name.orEmpty()) }
    var sources by remember { mutableStateOf(t.allowedSources.orEmpty()) }
    var slot by remember { mutableStateOf(t.supportPskIndex) }
    NameAndSources(name, { name = it }, sources, { sources = it })
    // A tunnel with a client PSK index needs a support-side key, so its slot cannot be cleared.
    PskSlot(keys, slot, required = t.clientPskIndex != null) { slot = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Name and sources are sent trimmed; empty values are sent as empty strings, while create
        // sends them as null. The editor closes without waiting for the result.
        BpButtonSecondary(stringResource(R.string.tun_save), {
            vm.tunnelUpdate(t.id, name.trim(), sources.trim(), slot)
            onDone()
        })
        BpButtonSecondary(stringResource(R.string.tun_cancel), onDone)
    }
}

@Composable
private fun NameAndSources(name: String, onName: (String) -> Unit, sources: String, onSources: (String) -> Unit) {
    BpTextField(name, onName, stringResource(R.string.tun_name_optional), Modifier.testTag("tun_name"))
    BpTextField(sources, onSources, stringResource(R.string.tun_allowed_sources_optional), Modifier.testTag("tun_sources"))
    BpHint(stringResource(R.string.tun_allowed_sources_hint))
}

/** Support-side PSK slot from the keystore; an optional one is cleared by tapping it again. */
@Composable
private fun PskSlot(keys: List<KeystoreEntry>, slot: Int?, required: Boolean, onSelect: (Int?) -> Unit) {
    SectionOverline(stringResource(R.string.tun_psk_slot))
    BpHint(stringResource(if (required) R.string.tun_support_key_required else R.string.tun_support_key_optional))
    // A warning when the keystore is empty; otherwise a prompt until a slot is chosen.
    if (keys.isEmpty()) {
        BpHint(stringResource(R.string.tun_no_psk_keys), BpWarning)
    } else if (slot == null) {
        BpHint(stringResource(R.string.tun_select_key))
    }
    keys.forEach { k ->
        BpChoice(stringResource(R.string.sc_slot_n, k.id), k.id == slot) {
            // Tapping the chosen slot again clears it only when it is optional. For example, with
            // slot 2 chosen and optional, tapping 2 gives null and tapping 3 gives 3. When the
            // slot is required, tapping 2 keeps 2.
            onSelect(if (k.id == slot && !required) null else k.id)
        }
    }
}

/** Create form over the user's endpoints; [onDone] returns to the list, which shows the outcome. */
@Composable
private fun CreateTunnel(vm: AgentViewModel, keys: List<KeystoreEntry>, onDone: () -> Unit) {
    val endpoints by vm.tunnelEndpoints.collectAsStateWithLifecycle()
    var endpoint by remember { mutableStateOf<EndpointUi?>(null) }
    var port by remember { mutableStateOf("") }
    var slot by remember { mutableStateOf<Int?>(null) }
    var name by remember { mutableStateOf("") }
    var sources by remember { mutableStateOf("") }
    // Fetched once when the form opens; the choices fill in as the flow updates.
    LaunchedEffect(Unit) { vm.tunnelsFetchEndpoints() }
    val ep = endpoint
    // The field accepts only digits, so the parse fails only on an empty string or overflow.
    // "8080" gives 8080; "0", "70000" or an over-long string give null.
    val listenPort = port.toIntOrNull()?.takeIf { it in 1..65535 }
    // An endpoint holding a PSK index is encrypted end to end, so this side needs its key too.
    val required = ep?.pskIndex != null
    BpScreen {
        BpButtonSecondary(stringResource(R.string.tun_back), onDone)
        SectionTitle(stringResource(R.string.tun_new_tunnel))
        BpHint(stringResource(R.string.tun_new_tunnel_subtitle))
        SectionOverline(stringResource(R.string.tun_endpoint))
        if (ep == null) BpHint(stringResource(R.string.tun_select_endpoint))
        endpoints.forEach { e -> BpChoice(e.label, e.id == ep?.id) { endpoint = e } }
        BpTextField(
            port,
            { port = it.filter(Char::isDigit) },
            stringResource(R.string.tun_local_listen_port),
            Modifier.testTag("tun_listen_port"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        PskSlot(keys, slot, required) { slot = it }
        NameAndSources(name, { name = it }, sources, { sources = it })
        BpButtonPrimary(
            stringResource(R.string.tun_create_tunnel),
            {
                // Encryption follows the slot: a chosen key means an encrypted tunnel.
                if (ep != null && listenPort != null) {
                    // A blank name or source list is sent as null. The form returns to the list
                    // right away; the list shows the outcome through the view model's error and
                    // conflict flows.
                    vm.tunnelCreate(ep.id, listenPort, slot != null, slot, name.trim().ifBlank { null }, sources.trim().ifBlank { null })
                    onDone()
                }
            },
            enabled = ep != null && listenPort != null && (slot != null || !required),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
