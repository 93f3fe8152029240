/*
 * Tests the password retry after a refused SSH login. The retry helper waits for the auth-failed
 * dialog, types into its text field and taps Retry; the test checks the stored profile after a
 * wrong and after a right retry password.
 */
package link.lro.terminal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextInput
import link.lro.agent.appRule
import link.lro.agent.str
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(LroTestRunner::class)
class AuthRetryTest {
    @get:Rule
    val rule = appRule()

    private fun retry(password: String) {
        rule.sshAwait(rule.str(R.string.term_auth_failed_title))
        // The terminal's hidden input also accepts text, so it is excluded by its tag to reach
        // only the dialog's password field.
        rule.onNode(hasSetTextAction() and !hasTestTag("term_input")).performTextInput(password)
        rule.sshTap(R.string.term_retry)
    }

    /** Job 6: a refused login opens the dialog; a wrong retry password is not saved, the right one connects, is saved and says so. */
    @Test
    fun retryPassword() {
        rule.sshConnect(Host.sshProfile("wrong-pass"))
        retry("still-wrong")
        rule.sshAwait(rule.str(R.string.term_auth_failed_title))
        // After a failed retry the stored password is still the original wrong one.
        assertEquals("wrong-pass", ProfileStore.list().single().password)
        val vm = rule.activity.vm
        val right = Host.sshProfile().password!!
        retry(right)
        rule.sshAwait("lro@")
        // The saved password is polled through the view model first, then waitForIdle lets the
        // toast post before it is read.
        rule.waitUntil { vm.profiles.value.single().password == right }
        rule.waitForIdle()
        assertEquals(rule.str(R.string.term_password_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(right, ProfileStore.list().single().password)
    }
}
