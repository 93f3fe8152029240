package link.lro.terminal

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import link.lro.agent.AppRule
import link.lro.agent.skipOnboarding
import link.lro.agent.str

/** Past onboarding, [p] saved and connected from its card, as a user does. */
fun AppRule.sshConnect(p: Profile = Host.sshProfile()) {
    skipOnboarding()
    activity.vm.saveProfile(p)
    // Connect on the card opens the session.
    sshTap(R.string.term_connect)
}

fun AppRule.sshTap(id: Int) = onNodeWithText(str(id)).performClick()

fun AppRule.sshTapCd(id: Int) = onNodeWithContentDescription(str(id)).performClick()

/**
 * Waits up to 20 s for any node with the text. It matches substrings by default, so pass false for
 * an exact name.
 */
fun AppRule.sshAwait(text: String, substring: Boolean = true) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Types into the terminal's hidden input (Enter as "\n"). */
fun AppRule.sshType(text: String) = onNodeWithTag("term_input").performTextInput(text)
