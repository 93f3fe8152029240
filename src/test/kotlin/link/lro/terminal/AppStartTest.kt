/*
 * Checks first-run onboarding under the app rule: one test steps through every page and finishes
 * with Get started, the other skips with the don't-show-again box unticked and then restarts the
 * activity. Both read OnboardingStore.seen afterwards to tell whether the choice was stored.
 */
package link.lro.terminal

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import link.lro.agent.appRule
import link.lro.host.LroTestRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(LroTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = appRule()

    /**
     * Nodes are found by the resolved string resource text rather than by tag, so each check
     * follows the app's own strings.
     */
    private fun node(id: Int) = rule.onNodeWithText(rule.activity.getString(id))

    /** Jobs 1-2: the manifest starts TerminalApp and MainActivity on onboarding; Next walks all pages, Get started remembers it. */
    @Test
    fun firstRunWalksOnboarding() {
        assertTrue(RuntimeEnvironment.getApplication() is TerminalApp)
        val titles = listOf(
            R.string.onb_page1_title, R.string.onb_page2_title, R.string.onb_page3_title,
            R.string.onb_page4_title, R.string.onb_page5_title, R.string.onb_page6_title,
        )
        // Every title must be displayed, and Next is tapped on all pages but the last, so with six
        // titles it is tapped five times and the last page stays on screen.
        titles.forEachIndexed { i, t ->
            node(t).assertIsDisplayed()
            if (i < titles.lastIndex) node(R.string.onb_next).performClick()
        }
        // On the last page Skip must no longer exist.
        node(R.string.onb_skip).assertDoesNotExist()
        node(R.string.onb_get_started).performClick()
        node(R.string.term_no_connections).assertIsDisplayed()
        assertTrue(OnboardingStore.seen(rule.activity))
    }

    /** Job 2: skipping with "don't show again" unticked keeps onboarding for the next start. */
    @Test
    fun skipUntickedShowsAgain() {
        // Clicking the box unticks it, so the test relies on it starting ticked.
        node(R.string.onb_dont_show_again).performClick()
        node(R.string.onb_skip).performClick()
        node(R.string.term_no_connections).assertIsDisplayed()
        assertFalse(OnboardingStore.seen(rule.activity))
        // Recreating the activity stands for the next start; page one showing again proves the
        // skip was not stored.
        rule.activityRule.scenario.recreate()
        node(R.string.onb_page1_title).assertIsDisplayed()
    }
}
