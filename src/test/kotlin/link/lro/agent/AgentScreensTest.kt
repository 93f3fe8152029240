package link.lro.agent

import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import link.lro.core.R
import link.lro.host.LroTestRunner
import link.lro.host.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(LroTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AgentScreensTest {
    @get:Rule
    val rule = appRule()

    /**
     * Limited to a dialog, because the button that opened the dialog often carries the same text.
     */
    private fun confirm(id: Int) = rule.onNode(hasText(rule.str(id)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    /**
     * Jobs 14, 16: the mode picked while stopped is the one the agent resolves and is locked while it runs;
     * Home's start / stop drive the service, show state, mode and the billing notice; rejected credentials
     * are explained in the banner's dialog and lead back to registration.
     */
    @Test
    fun homeAndMode() {
        AgentSteps.register(rule.activity.application)
        rule.openAgent()
        rule.tap(R.string.ar_tab_settings)
        // The mode can be chosen only while the agent is stopped.
        rule.tap("client")
        rule.tap(R.string.ar_tab_home)
        rule.tap(R.string.sc_start_agent)
        rule.await(R.string.cmp_connected)
        rule.await("client")
        rule.await(R.string.sc_no_active_subscription)
        // The billing notice must disappear once the account is paid. Paid is then switched back
        // for later steps.
        StandIns.server.setPaid(true)
        rule.await(rule.str(R.string.sc_no_active_subscription), shown = false)
        StandIns.server.setPaid(false)
        rule.tap(R.string.ar_tab_settings)
        // While the agent runs, other modes are disabled and the reason is shown.
        rule.onNodeWithText("dual").assertIsNotEnabled()
        rule.onNodeWithText(rule.str(R.string.sc_stop_before_mode_change)).assertExists()

        rule.tap(R.string.ar_tab_home)
        rule.tap(R.string.sc_stop_agent)
        rule.await(R.string.sc_start_agent)
        rule.await(R.string.cmp_disconnected)
        // The agent id is kept but the secret is wrong, so the next start is rejected.
        AgentSteps.spoilSecret(rule.activity.application)
        rule.tap(R.string.sc_start_agent)
        rule.await(R.string.diag_credentials_rejected_title)
        rule.tap(R.string.diag_credentials_rejected_title)
        rule.await(R.string.diag_credentials_rejected_what)
        confirm(R.string.diag_close)
        rule.tap(R.string.sc_re_register)
        rule.await(R.string.ar_register_this_device_btn)
        // Re-registering leaves the agent stopped.
        rule.until { AgentRepository.lifecycle.value == AgentLifecycle.Idle }
    }

    /**
     * Jobs 15, 16: a PSK slot added in Settings under a label (the keystore numbers it) is required (and
     * offered) when creating a tunnel to an encrypted endpoint; the new tunnel is listed and closed with
     * confirm; the slot is removed with confirm.
     */
    @Test
    fun pskSlotsAndTunnelForm() {
        AgentSteps.register(rule.activity.application)
        rule.openAgent()
        rule.tap(R.string.ar_tab_settings)
        rule.type("sc_slot", "office key")
        rule.type("sc_secret", "k-one")
        rule.tap(R.string.sc_add_key_btn)
        rule.await(rule.str(R.string.sc_slot_n, 1))
        rule.await("office key")

        rule.tap(R.string.ar_tab_tunnels)
        rule.tap(R.string.tun_new)
        rule.await("Build box RDP · office-gw")
        rule.tap("Build box RDP · office-gw")
        rule.type("tun_listen_port", "15100")
        // Create stays unclickable until a key slot is chosen for the encrypted endpoint.
        rule.onNodeWithText(rule.str(R.string.tun_create_tunnel)).assertHasNoClickAction()
        rule.tap(rule.str(R.string.sc_slot_n, 1))
        rule.tap(R.string.tun_create_tunnel)
        rule.await(rule.str(R.string.tun_listen_addr, "127.0.0.1:15100"))
        rule.tap(R.string.tun_close_tunnel)
        confirm(R.string.tun_close_tunnel)
        rule.await(R.string.tun_empty_state)

        rule.tap(R.string.ar_tab_settings)
        rule.tap(R.string.sc_remove)
        confirm(R.string.sc_remove)
        rule.await(R.string.sc_no_keys_yet)
    }
}
