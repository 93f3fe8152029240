/*
 * Tests locking of saved profiles when the activity leaves the foreground. leaveAndReturn moves
 * the activity to CREATED and back to RESUMED; unlockWith taps Unlock, lets the biometric prompt
 * start, then answers it through ShadowBiometricPrompt. The steps build on one another: no
 * profiles, then one profile with the next lock suppressed, then a real lock, a cancelled unlock
 * and a successful one.
 */
package link.lro.terminal

import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import link.lro.agent.appRule
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(LroTestRunner::class)
class LockTest {
    @get:Rule
    val rule = appRule()

    private fun node(id: Int) = rule.onNodeWithText(rule.activity.getString(id))
    private fun leaveAndReturn() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
    }
    private fun unlockWith(answer: () -> Unit) {
        node(R.string.term_unlock).performClick()
        // This idle lets the prompt session start, so the shadow has a current session to answer.
        rule.waitForIdle()
        answer()
        rule.waitForIdle()
    }

    /** Job 8: leaving the foreground locks saved profiles (not with none, not once after suppressNextLock); the prompt unlocks. */
    @Test
    fun lockAndUnlock() {
        val name = Host.sshProfile().name
        OnboardingStore.setSeen(rule.activity, true)
        // Recreating after setSeen makes the activity start past onboarding.
        rule.activityRule.scenario.recreate()
        leaveAndReturn()
        // With no saved profiles, leaving and returning shows the empty list rather than the
        // locked screen.
        node(R.string.term_no_connections).assertIsDisplayed()
        rule.activity.vm.saveProfile(Host.sshProfile())
        rule.activity.vm.suppressNextLock()
        leaveAndReturn()
        // suppressNextLock covers only this return; the following one locks.
        rule.onNodeWithText(name).assertIsDisplayed()
        leaveAndReturn()
        node(R.string.term_connections_locked).assertIsDisplayed()
        rule.onNodeWithText(name).assertDoesNotExist()
        unlockWith { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
        // The cancel error's message is shown as a toast and the list stays locked.
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
        node(R.string.term_connections_locked).assertIsDisplayed()
        unlockWith { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.onNodeWithText(name).assertIsDisplayed()
    }
}
