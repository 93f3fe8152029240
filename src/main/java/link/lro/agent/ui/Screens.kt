/*
 * Compose screens for the agent: shared building blocks, Home, Settings with the PSK keystore
 * editor, and registration by token, plus previews. Home and Register only take values and
 * callbacks. Settings reads flows from the AgentViewModel and calls its keystore methods directly.
 * The keystore list is a local snapshot, read again from the view model after each add or remove
 * rather than observed. The agent lifecycle (Idle, Running, Stopping) decides which start or stop
 * button appears and whether the mode can be changed.
 */
package link.lro.agent.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import link.lro.agent.AgentLifecycle
import link.lro.agent.AgentViewModel
import link.lro.agent.Billing
import link.lro.agent.ConnState
import link.lro.agent.KeystoreEntry
import link.lro.agent.Metrics
import link.lro.agent.ui.theme.BpAccent
import link.lro.agent.ui.theme.BpAccentSoft
import link.lro.agent.ui.theme.BpDanger
import link.lro.agent.ui.theme.BpFade
import link.lro.agent.ui.theme.BpHairline
import link.lro.agent.ui.theme.BpInk
import link.lro.agent.ui.theme.BpOverlay
import link.lro.agent.ui.theme.BpPanel
import link.lro.agent.ui.theme.LroTheme
import link.lro.agent.ui.theme.MonoFontFamily
import link.lro.core.R

// ---------------------------------------------------------------------------
//  Pieces shared by the agent screens (here and TunnelsScreen.kt)
// ---------------------------------------------------------------------------

/** 16 dp spinner for a button's icon slot, drawn in the button's text colour. */
@Composable
internal fun BpSpinner(color: Color) {
    // No progress value is passed, so the ring spins indefinitely until the caller drops it from
    // composition.
    CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
}

/** Scrolling screen body: 20 dp padding, 16 dp between blocks. */
@Composable
internal fun BpScreen(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the 20 dp inset lies inside the scrolling area and
    // scrolls with the content instead of framing it.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/** A card headed by an overline. */
@Composable
internal fun BpSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    BpCard {
        // 16 dp inset inside the card, and 12 dp between the overline and each block the caller
        // adds.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionOverline(title)
            content()
        }
    }
}

/**
 * Faded by default; callers pass BpDanger or BpWarning to mark an error or warning line.
 */
@Composable
internal fun BpHint(text: String, color: Color = BpFade) {
    Text(text, color = color, fontSize = 13.sp, lineHeight = 19.5.sp)
}

/** One option of a single-choice list; the chosen one is outlined in the accent. */
@Composable
internal fun BpChoice(text: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // selectable gives the row radio-button semantics and the click. A disabled row ignores taps
    // and greys its text but keeps its selected outline. Padding comes after selectable, so the
    // padded area is tappable too.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(if (selected) BpAccentSoft else BpPanel)
            .border(1.dp, if (selected) BpAccent else BpHairline)
            .selectable(selected = selected, enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (enabled) BpInk else BpFade,
        fontSize = 14.sp,
        fontFamily = MonoFontFamily,
    )
}

/** A panel dialog: title, optional body, then [content] (fields, buttons). */
@Composable
internal fun BpDialog(title: String, body: String?, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // onDismissRequest fires on back or an outside tap, so callers close the dialog by clearing
    // the state that shows it.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(BpPanel).border(1.dp, BpHairline).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionTitle(title)
            if (body != null) BpHint(body)
            content()
        }
    }
}

/** Question dialog; without [confirm] it only offers [dismiss]. [onConfirm] closes it itself. */
@Composable
internal fun BpConfirmDialog(
    title: String,
    text: String,
    confirm: String?,
    dismiss: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dismiss button shares onDismiss with the dialog's own dismiss request, so back, an
    // outside tap and the button behave alike.
    BpDialog(title, text, onDismiss) {
        if (confirm != null) BpButtonDanger(confirm, onConfirm, modifier = Modifier.fillMaxWidth())
        BpButtonSecondary(dismiss, onDismiss, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The four (label, value) pairs are chunked two per row, giving a 2×2 grid. weight(1f) gives each
 * tile half the row. With an odd count, the last tile would take the full width.
 */
@Composable
private fun MetricsTiles(m: Metrics) {
    listOf(
        R.string.sc_bytes_in to formatBytes(m.bytesIn),
        R.string.sc_bytes_out to formatBytes(m.bytesOut),
        R.string.sc_active_streams to m.activeStreams.toString(),
        R.string.sc_uptime to formatUptime(m.uptimeSecs),
    ).chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, value) -> BpStatTile(stringResource(label), value, modifier = Modifier.weight(1f)) }
        }
    }
}

// ---------------------------------------------------------------------------
//  Home
// ---------------------------------------------------------------------------

/**
 * Agent Home: connection state, start / stop, the rejected-credentials and billing notices,
 * the tunnel metrics and the mode the server resolved.
 */
@Composable
fun HomeScreen(
    state: ConnState,
    lifecycle: AgentLifecycle,
    resolvedMode: String,
    authRejected: Boolean,
    billing: Billing?,
    metrics: Metrics,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onReRegister: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BpScreen(modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(stringResource(R.string.sc_status), Modifier.weight(1f))
            // The badge shows the connection state on its own terms, independent of the button
            // below, which follows the lifecycle.
            ConnStateBadge(state)
        }
        val wide = Modifier.fillMaxWidth()
        when (lifecycle) {
            AgentLifecycle.Idle -> BpButtonPrimary(stringResource(R.string.sc_start_agent), onStart, modifier = wide)
            // Started but not connected yet: the stop button spins until the link is up.
            AgentLifecycle.Running -> BpButtonPrimary(
                stringResource(R.string.sc_stop_agent),
                onStop,
                modifier = wide,
                icon = if (state != ConnState.Connected) ({ BpSpinner(BpOverlay) }) else null,
            )
            // Disabled with an empty handler, so no second stop can be issued while the native
            // engine winds down.
            AgentLifecycle.Stopping -> BpButtonPrimary(
                stringResource(R.string.sc_stopping_agent),
                {},
                enabled = false,
                modifier = wide,
                icon = { BpSpinner(BpFade) },
            )
        }
        // The re-register action is offered here as well as in Settings.
        if (authRejected) {
            DiagnosticBanner(
                CODE_CREDENTIALS_REJECTED,
                isError = true,
                actionLabel = stringResource(R.string.sc_re_register),
                onAction = onReRegister,
            )
        }
        // A null billing means nothing is known yet and shows no banner. The notice appears only
        // when a plan is known to be inactive, with its reason when one is given.
        if (billing != null && !billing.planActive) {
            DiagnosticBanner(CODE_SUBSCRIPTION_INACTIVE)
            billing.inactiveReason?.let { BpHint(it) }
        }
        MetricsTiles(metrics)
        // A blank mode, as before the server has resolved one, shows a dash.
        BpStatTile(stringResource(R.string.sc_agent_mode), resolvedMode.ifBlank { "—" }, modifier = wide)
        ShareBanner()
    }
}

// ---------------------------------------------------------------------------
//  Settings
// ---------------------------------------------------------------------------

/**
 * Agent Settings: the run mode (changed only while stopped), the PSK keystore, this device's
 * registration, the metrics and the way back to the terminal when [onExit] is given.
 */
@Composable
fun SettingsScreen(
    vm: AgentViewModel,
    lifecycle: AgentLifecycle,
    onReRegister: () -> Unit,
    onExit: (() -> Unit)?,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // afterwards.
    val metrics by vm.metrics.collectAsStateWithLifecycle()
    val authRejected by vm.authRejected.collectAsStateWithLifecycle()
    // Read once when Settings enters composition; a new id appears only after the screen is left
    // and reopened.
    val agentId = remember { vm.deviceAgentId() }
    BpScreen {
        BpSection(stringResource(R.string.sc_mode)) {
            // The mode is read only when the agent starts.
            AgentViewModel.MODES.forEach { m ->
                BpChoice(m, vm.mode == m, enabled = !lifecycle.active) { vm.mode = m }
            }
            when (lifecycle) {
                AgentLifecycle.Idle -> {}
                AgentLifecycle.Running -> BpHint(stringResource(R.string.sc_stop_before_mode_change))
                AgentLifecycle.Stopping -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BpSpinner(BpFade)
                    BpHint(stringResource(R.string.sc_stopping_agent))
                }
            }
            // The warning follows the selected value, so it shows even while the agent is stopped.
            if (vm.mode == "support") WarningBanner(stringResource(R.string.sc_support_mode_warning))
        }
        BpSection(stringResource(R.string.sc_psk_keys)) { Keystore(vm) }
        BpSection(stringResource(R.string.sc_registration)) {
            Text(agentId ?: stringResource(R.string.sc_empty), color = BpInk, fontSize = 13.sp, fontFamily = MonoFontFamily)
            if (authRejected) BpHint(stringResource(R.string.sc_credentials_rejected), BpDanger)
            BpHint(stringResource(R.string.sc_re_register_hint))
            BpButtonSecondary(stringResource(R.string.sc_re_register_device), onReRegister, modifier = Modifier.fillMaxWidth())
        }
        BpSection(stringResource(R.string.sc_metrics)) { MetricsTiles(metrics) }
        if (onExit != null) {
            BpButtonSecondary(stringResource(R.string.sc_back_to_terminal), onExit, modifier = Modifier.fillMaxWidth())
            BpHint(stringResource(R.string.sc_back_to_terminal_hint))
        }
        ShareBanner()
    }
}

/** The PSK slots: list with reveal / copy / hide and remove (confirmed), then the add form. */
@Composable
private fun Keystore(vm: AgentViewModel) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A snapshot taken on entry; only the add and remove handlers below read it again.
    var keys by remember { mutableStateOf(vm.keystore()) }
    // Ids of the revealed slots. This state is lost when Settings leaves composition, so every
    // secret starts masked again.
    var shown by remember { mutableStateOf(emptySet<Int>()) }
    // The entry awaiting removal; while it is non-null, the confirmation dialog is shown.
    var removing by remember { mutableStateOf<KeystoreEntry?>(null) }
    var name by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    if (keys.isEmpty()) BpHint(stringResource(R.string.sc_no_keys_yet))
    keys.forEach { k ->
        val open = k.id in shown
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.sc_slot_n, k.id), color = BpInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            BpHint(k.name.ifBlank { stringResource(R.string.sc_unnamed) })
        }
        // The mask is always eight bullets whatever the secret's length. A revealed empty secret
        // shows the empty placeholder instead of a blank line.
        Text(
            if (open) k.secret.ifEmpty { stringResource(R.string.sc_empty) } else "••••••••",
            color = BpFade,
            fontSize = 13.sp,
            fontFamily = MonoFontFamily,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Toggles this slot's id in the revealed set.
            BpButtonSecondary(
                stringResource(if (open) R.string.sc_hide_secret else R.string.sc_reveal_secret),
                { shown = if (open) shown - k.id else shown + k.id },
            )
            BpButtonSecondary(stringResource(R.string.sc_copy_secret), {
                // Copy takes the raw secret even while it is masked.
                clipboard.setText(AnnotatedString(k.secret))
                Toast.makeText(context, R.string.sc_psk_copied, Toast.LENGTH_SHORT).show()
            })
            // Remove only opens the confirmation; the slot is deleted in onConfirm.
            BpButtonSecondary(stringResource(R.string.sc_remove), { removing = k })
        }
    }
    SectionOverline(stringResource(R.string.sc_add_key))
    BpTextField(
        name,
        { name = it },
        stringResource(R.string.sc_label),
        Modifier.testTag("sc_slot"),
    )
    BpHint(stringResource(R.string.sc_slot_number_hint))
    BpTextField(
        secret,
        { secret = it },
        stringResource(R.string.sc_secret_psk),
        Modifier.testTag("sc_secret"),
        visualTransformation = PasswordVisualTransformation(),
    )
    // Enabled only for a non-blank secret; a blank name is allowed and lists as unnamed. The
    // fields clear only when keystoreAdd returns true, so a failed add keeps the text for another
    // try.
    BpButtonPrimary(
        stringResource(R.string.sc_add_key_btn),
        {
            // The field's text goes in as the entry's name; the native keystore numbers the slot.
            if (vm.keystoreAdd(name, secret)) {
                keys = vm.keystore()
                name = ""
                secret = ""
            }
        },
        enabled = secret.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    )
    // After a confirmed removal, the list is read again and the dialog is closed by clearing
    // removing.
    removing?.let { k ->
        BpConfirmDialog(
            stringResource(R.string.sc_remove_slot_q, k.id),
            stringResource(R.string.sc_remove_slot_body),
            stringResource(R.string.sc_remove),
            stringResource(R.string.sc_cancel),
            onConfirm = {
                vm.keystoreRemove(k.id)
                keys = vm.keystore()
                removing = null
            },
            onDismiss = { removing = null },
        )
    }
}

// ---------------------------------------------------------------------------
//  Registration by token
// ---------------------------------------------------------------------------

/** Registers this device with a token obtained elsewhere; [onRegister] gets the trimmed token. */
@Composable
fun RegisterScreen(onRegister: (String) -> Unit, registering: Boolean, modifier: Modifier = Modifier) {
    var token by remember { mutableStateOf("") }
    BpScreen(modifier) {
        SectionTitle(stringResource(R.string.sc_register_device))
        BpHint(stringResource(R.string.sc_enter_registration_token))
        BpTextField(token, { token = it }, stringResource(R.string.sc_registration_token), enabled = !registering)
        BpHint(stringResource(R.string.sc_obtain_token_hint))
        // The token is trimmed before it is handed on, so " abc\n" arrives as "abc". The button is
        // disabled while registering or while the field is blank.
        BpButtonPrimary(
            stringResource(if (registering) R.string.sc_registering else R.string.sc_register),
            { onRegister(token.trim()) },
            enabled = !registering && token.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// ---------------------------------------------------------------------------
//  Previews
// ---------------------------------------------------------------------------

@Preview
@Composable
private fun RegisterScreenPreview() {
    LroTheme { RegisterScreen(onRegister = {}, registering = false) }
}

@Preview
@Composable
private fun HomeRunningPreview() {
    LroTheme {
        // Connected and Running, so the stop button shows no spinner. The metrics are passed
        // positionally as bytes in, bytes out, streams and uptime seconds.
        HomeScreen(ConnState.Connected, AgentLifecycle.Running, "dual", false, null, Metrics(12345678, 987654, 3, 3723), {}, {}, {})
    }
}

@Preview
@Composable
private fun HomeRejectedPreview() {
    LroTheme {
        // Idle with rejected credentials, a billing notice and a blank resolved mode, which shows
        // as the dash.
        HomeScreen(
            ConnState.Disconnected,
            AgentLifecycle.Idle,
            "",
            true,
            Billing(inactiveReason = "Traffic exhausted"),
            Metrics(),
            {},
            {},
            {},
        )
    }
}
