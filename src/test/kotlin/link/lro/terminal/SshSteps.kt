package link.lro.terminal

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias SshUiRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Past onboarding, [p] saved and connected from its card, as a user does. */
fun SshUiRule.sshConnect(p: Profile = Host.sshProfile()) {
    OnboardingStore.setSeen(activity, true)
    activityRule.scenario.recreate()
    activity.vm.saveProfile(p)
    sshTap(R.string.term_connect)
}

fun SshUiRule.sshStr(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun SshUiRule.sshTap(id: Int) = onNodeWithText(sshStr(id)).performClick()

fun SshUiRule.sshTapCd(id: Int) = onNodeWithContentDescription(sshStr(id)).performClick()

fun SshUiRule.sshAwait(text: String, substring: Boolean = true) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Types into the terminal's hidden input (Enter as "\n"). */
fun SshUiRule.sshType(text: String) = onNodeWithTag("term_input").performTextInput(text)
