/*
 * Builds the agent's Compose shell: a wordmark top bar, a bottom tab bar and a root that switches
 * between a pre-registration flow and the tabbed app. AgentRoot keeps a local registered flag
 * seeded from the view model. While it is false, the root shows the login form or the
 * register-device form, chosen by the tunnels auth phase, and a successful registration callback
 * flips the flag to reveal the tabbed Scaffold. The re-register actions from Home and Settings
 * clear the auth rejection, stop the agent and drop the flag back to false. Registration failures
 * surface as snackbars through one shared SnackbarHostState.
 */
package link.lro.agent.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import link.lro.agent.AgentRepository
import link.lro.agent.AgentViewModel
import link.lro.agent.AuthPhase
import link.lro.agent.ui.theme.BpAccent
import link.lro.agent.ui.theme.BpAccentSoft
import link.lro.agent.ui.theme.BpCanvas
import link.lro.agent.ui.theme.BpFade
import link.lro.agent.ui.theme.BpHairline
import link.lro.agent.ui.theme.BpPanel
import link.lro.agent.ui.theme.MonoFontFamily
import link.lro.core.R

// ---------------------------------------------------------------------------
//  Top bar wordmark
// ---------------------------------------------------------------------------
@Composable
private fun BpTopBar(onBack: (() -> Unit)? = null) {
    // A fixed 56dp panel with a hairline border; the content is laid out left to right from the
    // 20dp horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(BpPanel)
            .border(width = 1.dp, color = BpHairline)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // With no onBack, neither the icon nor its spacer is drawn, so the wordmark starts right
        // at the padding edge.
        if (onBack != null) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = stringResource(R.string.ar_back),
                modifier = Modifier
                    .size(22.dp)
                    .clickable(onClick = onBack),
                tint = BpFade,
            )
            // The 14dp gap separates the back arrow from the wordmark and exists only when the
            // arrow is shown.
            Spacer(Modifier.width(14.dp))
        }
        Text(
            text = "LRO",
            color = BpAccent,
            fontFamily = MonoFontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            letterSpacing = 0.14.sp,
        )
        // The second half of the wordmark follows "LRO" with no spacer: a middle dot and "AGENT"
        // in smaller, faded text.
        Text(
            text = " \u00b7 AGENT",
            color = BpFade,
            fontFamily = MonoFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp,
            letterSpacing = 0.18.sp,
        )
    }
}

// ---------------------------------------------------------------------------
//  Bottom nav — hairline-bordered, accent-soft active tab
// ---------------------------------------------------------------------------
@Composable
private fun BpNavBar(
    tab: Tab,
    onSelect: (Tab) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(BpPanel)
            .border(width = 1.dp, color = BpHairline),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // One cell is drawn per Tab entry in declaration order, and the cell whose entry equals
        // the current tab gets the selected styling.
        Tab.entries.forEach { t ->
            BpNavItem(t, t == tab, onClick = { onSelect(t) })
        }
    }
}

/**
 * Declared on RowScope so it can use weight(1f), which gives every cell an equal share of the
 * width; with three entries, for example, each cell takes a third.
 */
@Composable
private fun RowScope.BpNavItem(t: Tab, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxSize()
            .background(if (selected) BpAccentSoft else BpPanel)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The strip is drawn before the Column, so the icon and label paint over the same Box on
        // top of it.
        if (selected) {
            // 2dp accent strip across the top of the active cell.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(BpAccent)
                    .align(Alignment.TopCenter)
            )
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon's contentDescription reuses the label string, so the icon and the text
            // announce the same name.
            Icon(
                t.icon,
                contentDescription = stringResource(t.labelRes),
                modifier = Modifier.size(20.dp),
                tint = if (selected) BpAccent else BpFade,
            )
            Text(
                text = stringResource(t.labelRes),
                color = if (selected) BpAccent else BpFade,
                fontFamily = MonoFontFamily,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                fontSize = 10.sp,
                letterSpacing = 0.10.sp,
            )
        }
    }
}

/**
 * Root of the agent UI: login / device registration until the device is
 * registered, then the tabbed app with Home as the default tab.
 */
@Composable
fun AgentRoot(vm: AgentViewModel, onExit: (() -> Unit)? = null) {
    // Local "registered" flag, seeded from the view model and flipped on a
    // successful registration or when the user re-registers.
    var registered by remember {
        // The remember has no key, so the flag reads vm.isRegistered() only on first composition.
        // After that it changes only through the assignments in this function.
        mutableStateOf(vm.isRegistered())
    }
    var registering by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(Tab.Home) }
    val snackHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved here in composable scope because the failure callback runs outside composition,
    // where stringResource cannot be called.
    val regFailedMsg = stringResource(R.string.ar_registration_failed)

    // These flows are collected before the registered check, so collection starts even on the
    // pre-registration path. collectAsStateWithLifecycle pauses collection while the lifecycle is
    // below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val metrics by vm.metrics.collectAsStateWithLifecycle()
    val resolvedMode by vm.resolvedMode.collectAsStateWithLifecycle()
    val authRejected by vm.authRejected.collectAsStateWithLifecycle()
    val billing by vm.billing.collectAsStateWithLifecycle()
    val lifecycle by vm.lifecycle.collectAsStateWithLifecycle()

    // This branch ends in an early return, so the tabbed Scaffold is never composed while
    // registered is false.
    if (!registered) {
        // Pre-registration: the login form while not logged in, the
        // register-device form once logged in. The top bar stays so the
        // user can back out.
        val tunnelsPhase by vm.tunnelsPhase.collectAsStateWithLifecycle()
        // Unlike the tabbed Scaffold, this one draws the top bar only when onExit is supplied, and
        // it has no bottom bar.
        Scaffold(
            topBar = { if (onExit != null) BpTopBar(onBack = onExit) },
            containerColor = BpCanvas,
            snackbarHost = { SnackbarHost(snackHost) },
        ) { inner ->
            Box(
                Modifier
                    .padding(inner)
                    .fillMaxSize(),
            ) {
                // Any phase other than LoggedIn shows the login form, including LoggingIn, which
                // is passed through only as a busy flag.
                if (tunnelsPhase != AuthPhase.LoggedIn) {
                    LoginForm(
                        vm = vm,
                        loggingIn = tunnelsPhase == AuthPhase.LoggingIn,
                    )
                } else {
                    // registering is set to true before registerThisDevice is called and cleared
                    // first thing in its callback, whatever the result. This keeps the register
                    // button disabled while the call is in flight.
                    RegisterDeviceForm(
                        vm = vm,
                        registering = registering,
                        onRegister = { name ->
                            registering = true
                            vm.registerThisDevice(name) { r ->
                                registering = false
                                // On success, setting registered recomposes into the tabbed
                                // branch. On failure, the exception message is shown, or the
                                // fallback string when the message is null.
                                r.fold(
                                    onSuccess = { registered = true },
                                    onFailure = { e ->
                                        scope.launch {
                                            // showSnackbar suspends, so it is launched in the
                                            // scope remembered for this composition instead of
                                            // being called directly from the callback.
                                            snackHost.showSnackbar(
                                                e.message ?: regFailedMsg,
                                            )
                                        }
                                    },
                                )
                            }
                        },
                    )
                }
            }
        }
        // Returning here keeps exactly one Scaffold on screen for each value of registered.
        return
    }

    // Here the top bar is always drawn, and onExit only decides whether it shows a back arrow. The
    // nav bar writes the chosen tab straight into the remembered tab state.
    Scaffold(
        topBar = { BpTopBar(onBack = onExit) },
        bottomBar = { BpNavBar(tab) { tab = it } },
        containerColor = BpCanvas,
        snackbarHost = { SnackbarHost(snackHost) },
    ) { inner ->
        Box(
            Modifier
                .padding(inner)
                .fillMaxSize(),
        ) {
            // Only the selected tab's screen is composed; the other screens leave composition when
            // the tab switches away from them.
            when (tab) {
                // Home receives the collected snapshots as plain values rather than the view
                // model, and it reaches the agent only through the start, stop and re-register
                // lambdas.
                Tab.Home -> HomeScreen(
                    state = state,
                    lifecycle = lifecycle,
                    resolvedMode = resolvedMode,
                    authRejected = authRejected,
                    billing = billing,
                    metrics = metrics,
                    onStart = { vm.start() },
                    onStop = { vm.stop() },
                    onReRegister = {
                        // Clear the auth rejection, stop any running tunnel
                        // and go back to RegisterDeviceForm.
                        AgentRepository.clearAuthRejected()
                        vm.stop()
                        registered = false
                        tab = Tab.Home
                    },
                )
                // The Tunnels screen gets only the view model and reads its own state from it.
                Tab.Tunnels -> TunnelsScreen(vm = vm)
                // Settings gets the same re-register steps as Home, plus onExit.
                Tab.Settings -> SettingsScreen(
                    vm = vm,
                    lifecycle = lifecycle,
                    onReRegister = {
                        // Same path as Home's re-register.
                        AgentRepository.clearAuthRejected()
                        vm.stop()
                        registered = false
                        tab = Tab.Home
                    },
                    onExit = onExit,
                )
            }
        }
    }
}

/**
 * Holds the editable device name locally and reports the trimmed value upward, while the caller
 * owns the registering flag and the actual registration call.
 */
@Composable
private fun RegisterDeviceForm(
    vm: AgentViewModel,
    registering: Boolean,
    onRegister: (String) -> Unit,
) {
    // The name is prefilled with Build.MODEL, falling back to an empty string, which leaves the
    // button disabled until the user types a name.
    var deviceName by remember { mutableStateOf(Build.MODEL ?: "") }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionTitle(stringResource(R.string.ar_register_this_device))
        Text(
            stringResource(R.string.ar_register_this_device_body),
            color = BpFade,
            fontSize = 13.sp,
            lineHeight = 19.5.sp,
        )
        BpTextField(
            value = deviceName,
            onValueChange = { deviceName = it },
            label = stringResource(R.string.ar_device_name),
            modifier = Modifier.fillMaxWidth(),
        )
        // The label switches while the registration call is in flight. The button is enabled only
        // when no call is in flight and the name is not blank: "   " keeps it disabled, and "
        // Phone 1 " is sent as "Phone 1".
        BpButtonPrimary(
            label = stringResource(
                if (registering) R.string.ar_registering else R.string.ar_register_this_device_btn,
            ),
            onClick = { onRegister(deviceName.trim()) },
            enabled = !registering && deviceName.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Signing out goes through tunnelsLogout. AgentRoot keeps showing this form only while
        // tunnelsPhase stays LoggedIn.
        BpButtonSecondary(
            label = stringResource(R.string.ar_sign_out),
            onClick = { vm.tunnelsLogout() },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
