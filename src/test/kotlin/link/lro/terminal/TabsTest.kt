/*
 * Tests terminal tabs on one live SSH connection: a second tab is opened, tabs are switched by
 * label, the card reopens a tab, a close is cancelled and then confirmed, and the last tab is
 * closed with the agent marked Running. The agent lifecycle lives on AgentRepository, so finally
 * resets it to Idle whatever the outcome.
 */
package link.lro.terminal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import link.lro.agent.AgentLifecycle
import link.lro.agent.AgentRepository
import link.lro.agent.appRule
import link.lro.agent.str
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LroTestRunner::class)
class TabsTest {
    @get:Rule
    val rule = appRule()

    /** Job 5: new tab, switch, the card reopens the last tab, close with confirmation, last tab → list + offer to stop the agent. */
    @Test
    fun tabs() {
        rule.sshConnect()
        val vm = rule.activity.vm
        rule.sshAwait("lro@")
        rule.sshTapCd(R.string.term_new)
        // The test waits until two sessions exist before destructuring them into first and second.
        rule.waitUntil { vm.sessions.value.size == 2 }
        val (first, second) = vm.sessions.value
        // The new tab becomes the active one.
        assertEquals(second, vm.active.value)
        // Tabs are labelled by number, so "1" selects the first.
        rule.onNodeWithText("1").performClick()
        assertEquals(first, vm.active.value)
        rule.sshTapCd(R.string.term_connections_cd)
        // The card then reports two sessions through term_session_many.
        rule.sshAwait(rule.str(R.string.term_session_many, 2))
        rule.sshTap(R.string.term_connect)
        // Connecting from the card makes the second session active again, although the first was
        // selected last.
        assertEquals(second, vm.active.value)
        rule.sshTapCd(R.string.term_close_tab)
        rule.sshTap(R.string.term_cancel)
        assertEquals(2, vm.sessions.value.size)
        rule.sshTapCd(R.string.term_close_tab)
        rule.sshAwait(rule.str(R.string.term_close_tab_body))
        rule.sshTap(R.string.term_close_session)
        assertEquals(listOf(first), vm.sessions.value)
        assertEquals(first, vm.active.value)
        // The closed session's phase reads Disconnected.
        assertEquals(TermPhase.Disconnected, second.phase.value)
        // With the lifecycle Running, closing the last tab must offer to stop the agent.
        AgentRepository.setLifecycle(AgentLifecycle.Running)
        try {
            rule.sshTapCd(R.string.term_close_tab)
            rule.sshTap(R.string.term_close_session)
            rule.sshAwait(rule.str(R.string.term_stop_agent_title))
            assertNull(vm.openProfileId.value)
            rule.onNodeWithText(rule.str(R.string.term_connect)).assertExists()
            rule.sshTap(R.string.term_keep_running)
            // Keep running clears the stop offer.
            assertFalse(vm.offerStopAgent.value)
        } finally {
            AgentRepository.setLifecycle(AgentLifecycle.Idle)
        }
    }
}
