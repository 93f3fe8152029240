/*
 * Drives the agent connect path end to end in one run: an agent is registered, a saved SSH profile
 * connects through it until its phase reads Connected, then the agent is stopped, its secret
 * spoiled and the same connect repeated to reach the rejected-credentials error. Both halves share
 * one activity and view model, so the second half relies on the first leaving the agent Idle.
 */
package link.lro.terminal

import link.lro.agent.AgentLifecycle
import link.lro.agent.AgentRepository
import link.lro.agent.AgentSteps
import link.lro.agent.ConnState
import link.lro.agent.appRule
import link.lro.agent.await
import link.lro.agent.skipOnboarding
import link.lro.agent.tap
import link.lro.agent.until
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LroTestRunner::class)
class AgentConnectTest {
    @get:Rule
    val rule = appRule()

    /**
     * Job 11: Connect with a registered, stopped agent → start it, wait for Connected, open the session;
     * with rejected agent credentials the error dialog shows and no session opens.
     */
    @Test
    fun connectThroughTheAgent() {
        val app = rule.activity.application
        AgentSteps.register(app)
        rule.skipOnboarding()
        val vm = rule.activity.vm
        vm.saveProfile(Host.sshProfile())
        rule.tap(R.string.term_connect)
        rule.tap(R.string.term_start_agent_and_connect)
        rule.until { vm.active.value?.phase?.value == TermPhase.Connected }
        assertEquals(ConnState.Connected, AgentRepository.state.value)

        vm.backToList()
        vm.stopAgent()
        // The second connect is tapped only after the lifecycle reads Idle, so it goes through the
        // same start-agent step as the first.
        rule.until { vm.agentLifecycle.value == AgentLifecycle.Idle }
        AgentSteps.spoilSecret(app)
        rule.tap(R.string.term_connect)
        rule.tap(R.string.term_start_agent_and_connect)
        rule.await(R.string.term_agent_err_auth_rejected)
        assertEquals("agent_auth_rejected", vm.agentConnectError.value)
        // A null openProfileId shows that the rejection left no profile open.
        assertNull(vm.openProfileId.value)
    }
}
