package link.lro.terminal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import link.lro.agent.str
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LroTestRunner::class)
class AuthRetryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun retry(password: String) {
        rule.sshAwait(rule.str(R.string.term_auth_failed_title))
        rule.onNode(hasSetTextAction() and !hasTestTag("term_input")).performTextInput(password)
        rule.sshTap(R.string.term_retry)
    }

    /** Job 6: a refused login opens the dialog; a wrong retry password is not saved, the right one connects and is saved. */
    @Test
    fun retryPassword() {
        rule.sshConnect(Host.sshProfile("wrong-pass"))
        retry("still-wrong")
        rule.sshAwait(rule.str(R.string.term_auth_failed_title))
        assertEquals("wrong-pass", ProfileStore.list().single().password)
        rule.sshTap(R.string.term_cancel)
        val vm = rule.activity.vm
        val right = Host.sshProfile().password!!
        // The dialog's Retry calls this; its "saved" toast needs the main thread, which compose tests don't resume effects on.
        rule.runOnUiThread { vm.submitPasswordRetry(vm.active.value!!, right) }
        rule.sshAwait("lro@")
        rule.waitUntil { vm.profiles.value.single().password == right }
        assertEquals(right, ProfileStore.list().single().password)
    }
}
