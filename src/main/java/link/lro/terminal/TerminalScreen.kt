package link.lro.terminal

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import link.lro.agent.AgentLifecycle
import link.lro.agent.AgentViewModel
import link.lro.agent.ui.*
import link.lro.agent.ui.theme.*

/**
 * The app's main screen: onboarding on a first run, the lock gate, then one of the agent UI,
 * the SFTP browser, settings, the profile editor, the terminal of the open profile or the
 * connections list. The agent dialogs of the connect flow sit above all of them.
 */
@Composable
fun TerminalScreen(vm: TerminalViewModel) {
    val context = LocalContext.current
    var onboarding by remember { mutableStateOf(!OnboardingStore.seen(context)) }
    val locked by vm.locked.collectAsStateWithLifecycle()
    val openId by vm.openProfileId.collectAsStateWithLifecycle()
    val active by vm.active.collectAsStateWithLifecycle()
    val sessions = vm.sessions.collectAsStateWithLifecycle()
    val editing = remember { mutableStateOf<Profile?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showAgent by remember { mutableStateOf(false) }
    var browsing by remember { mutableStateOf<Profile?>(null) }
    var pendingConnect by remember { mutableStateOf<Profile?>(null) }
    val connect: (Profile) -> Unit = { p ->
        // A registered agent that is not running may be what reaches this host: ask first.
        if (vm.isAgentRegistered() && vm.agentLifecycle.value != AgentLifecycle.Running) {
            pendingConnect = p
        } else {
            vm.openConnection(p)
        }
    }
    Box(Modifier.fillMaxSize().background(BpCanvas)) {
        val session = active
        val browsed = browsing
        when {
            onboarding -> Onboarding { onboarding = false }
            locked -> LockedScreen(vm)
            showAgent -> {
                BackHandler { showAgent = false }
                val agentVm: AgentViewModel = viewModel()
                AgentRoot(agentVm, onExit = { showAgent = false })
            }
            browsed != null -> {
                BackHandler { browsing = null }
                SftpBrowser(browsed, onClose = { browsing = null })
            }
            showSettings -> {
                BackHandler { showSettings = false }
                TerminalSettings(vm, onBack = { showSettings = false }, onOpenAgent = { showAgent = true })
            }
            showEditor.value -> {
                BackHandler { showEditor.value = false }
                ProfileEditor(vm, editing.value, onClose = { showEditor.value = false })
            }
            openId != null && session != null -> {
                BackHandler { vm.backToList() }
                TerminalView(vm, session, onBrowse = { browsing = it })
            }
            else -> ConnectionsList(
                vm = vm,
                sessions = sessions,
                editing = editing,
                showEditor = showEditor,
                onConnect = connect,
                onSettings = { showSettings = true },
                onWelcome = { onboarding = true },
                onAgent = { showAgent = true },
            )
        }
        AgentDialogs(vm, pendingConnect) { pendingConnect = null }
    }
}

@Composable
private fun LockedScreen(vm: TerminalViewModel) {
    val context = LocalContext.current
    val title = stringResource(R.string.term_unlock_prompt_title)
    val subtitle = stringResource(R.string.term_unlock_prompt_subtitle)
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Lock, contentDescription = null, tint = BpAccent, modifier = Modifier.size(40.dp))
        SectionTitle(stringResource(R.string.term_connections_locked))
        Text(stringResource(R.string.term_connections_locked_body), color = BpFade, fontSize = 13.sp)
        BpButtonPrimary(
            stringResource(R.string.term_unlock),
            onClick = {
                val activity = context.fragmentActivity() ?: return@BpButtonPrimary
                promptUnlock(activity, onSuccess = { vm.unlock() }, onError = { toast(context, it) }, title = title, subtitle = subtitle)
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ConnectionsList(
    vm: TerminalViewModel,
    sessions: State<List<TermSession>>,
    editing: MutableState<Profile?>,
    showEditor: MutableState<Boolean>,
    onConnect: (Profile) -> Unit,
    onSettings: () -> Unit,
    onWelcome: () -> Unit,
    onAgent: () -> Unit,
) {
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val restore = remember(profiles) { vm.restorePending() }
    val agentRegistered = remember { vm.isAgentRegistered() }
    Column(Modifier.fillMaxSize()) {
        TermTopBar(stringResource(R.string.app_name)) {
            IconAction(Icons.Outlined.Info, stringResource(R.string.term_welcome_cd), onWelcome)
            IconAction(Icons.Outlined.Settings, stringResource(R.string.term_settings_cd), onSettings)
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (restore) item {
                InfoCard(stringResource(R.string.term_restore_title), stringResource(R.string.term_restore_body), onSettings)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionOverline(stringResource(R.string.term_connections_overline), Modifier.weight(1f))
                    BpButtonSecondary(stringResource(R.string.term_new), onClick = { editing.value = null; showEditor.value = true })
                }
            }
            if (profiles.isEmpty()) item {
                Text(stringResource(R.string.term_no_connections), color = BpFade, fontSize = 13.sp)
            }
            items(
                profiles.size,
                key = ProfilesItemKey({ it.id }, profiles),
                contentType = ProfilesItemContentType(ProfilesItemKeyDefault, profiles),
            ) { i -> ProfilesItemContent(profiles, onConnect, sessions, editing, showEditor)(this, i) }
            if (!agentRegistered) item {
                InfoCard(stringResource(R.string.term_promo_title), stringResource(R.string.term_promo_body), onAgent, stringResource(R.string.term_promo_learn_more))
            }
        }
    }
}

/** An accent card that opens [onClick]: the restore hint and the agent promo. */
@Composable
private fun InfoCard(title: String, body: String, onClick: () -> Unit, action: String? = null) {
    Column(
        Modifier.fillMaxWidth().background(BpAccentSoft).border(1.dp, BpAccent).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = BpInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        BpHint(body)
        if (action != null) Text("$action ›", color = BpAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = MonoFontFamily)
    }
}

/** One saved profile: name, user@host:port, auth badge, open-session count, connect and edit. */
@Composable
internal fun ProfileCard(p: Profile, openCount: Int, onConnect: () -> Unit, onEdit: () -> Unit) {
    BpCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, color = BpInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                BpBadge(
                    stringResource(if (p.authType == AuthType.KEY) R.string.term_badge_key else R.string.term_badge_pwd),
                    BpAccent,
                )
            }
            Text("${p.user}@${p.host}:${p.port}", color = BpFade, fontSize = 13.sp, fontFamily = MonoFontFamily)
            if (openCount > 0) {
                Text(
                    if (openCount == 1) stringResource(R.string.term_session_one) else stringResource(R.string.term_session_many, openCount),
                    color = BpSuccess,
                    fontSize = 12.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BpButtonPrimary(stringResource(R.string.term_connect), onConnect, modifier = Modifier.weight(1f).height(40.dp))
                BpButtonSecondary(stringResource(R.string.term_edit), onEdit)
            }
        }
    }
}

/** The connect flow's dialogs: start the agent first, waiting for it, its failure, and the offer to stop it. */
@Composable
private fun AgentDialogs(vm: TerminalViewModel, pendingConnect: Profile?, clearPending: () -> Unit) {
    val connecting by vm.connectingAgent.collectAsStateWithLifecycle()
    val error by vm.agentConnectError.collectAsStateWithLifecycle()
    val offerStop by vm.offerStopAgent.collectAsStateWithLifecycle()
    if (pendingConnect != null) {
        BpDialog(stringResource(R.string.term_start_agent_title), stringResource(R.string.term_start_agent_body), clearPending) {
            BpButtonPrimary(
                stringResource(R.string.term_start_agent_and_connect),
                onClick = { clearPending(); vm.startAgentThenConnect(pendingConnect) },
                modifier = Modifier.fillMaxWidth(),
            )
            BpButtonSecondary(
                stringResource(R.string.term_connect_without_agent),
                onClick = { clearPending(); vm.openConnection(pendingConnect) },
                modifier = Modifier.fillMaxWidth(),
            )
            BpButtonSecondary(stringResource(R.string.term_cancel), clearPending, modifier = Modifier.fillMaxWidth())
        }
    }
    if (connecting) {
        // Not dismissable: the wait ends by itself (connected, rejected or timed out).
        BpDialog(stringResource(R.string.term_connecting_agent_title), stringResource(R.string.term_connecting_agent_body), {}) {
            CircularProgressIndicator(color = BpAccent, modifier = Modifier.size(24.dp))
        }
    }
    error?.let { key ->
        val msg = when (key) {
            "agent_auth_rejected" -> R.string.term_agent_err_auth_rejected
            "agent_connect_timeout" -> R.string.term_agent_err_timeout
            else -> R.string.term_agent_err_generic
        }
        BpDialog(stringResource(R.string.term_agent_err_title), stringResource(msg), vm::clearAgentConnectError) {
            BpButtonSecondary(stringResource(R.string.term_dismiss), vm::clearAgentConnectError, modifier = Modifier.fillMaxWidth())
        }
    }
    if (offerStop) {
        BpConfirmDialog(
            stringResource(R.string.term_stop_agent_title),
            stringResource(R.string.term_stop_agent_body),
            stringResource(R.string.term_stop_agent),
            stringResource(R.string.term_keep_running),
            onConfirm = { vm.clearOfferStopAgent(); vm.stopAgent() },
            onDismiss = vm::clearOfferStopAgent,
        )
    }
}

// ---- small pieces shared by the terminal screens ----

@Composable
internal fun TermTopBar(
    title: String,
    back: Pair<String, () -> Unit>? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().height(56.dp).background(BpPanel).border(1.dp, BpHairline).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (back != null) IconAction(Icons.AutoMirrored.Outlined.ArrowBack, back.first, back.second)
        Text(
            title,
            color = BpInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
        )
        actions()
    }
}

@Composable
internal fun IconAction(icon: ImageVector, cd: String, onClick: () -> Unit) {
    Icon(icon, contentDescription = cd, tint = BpFade, modifier = Modifier.size(40.dp).clickable(onClick = onClick).padding(9.dp))
}

/** A small toggle-able key: the extra keys, the tabs and the auth-type choice. */
@Composable
internal fun ToggleChip(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .height(36.dp)
            .background(if (active) BpAccentSoft else BpRaised)
            .border(1.dp, if (active) BpAccent else BpHairline)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (active) BpAccent else BpInk, fontSize = 13.sp, fontFamily = MonoFontFamily)
    }
}

internal fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** All bytes behind a picked content Uri (throws when it cannot be read). */
internal fun readUri(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
