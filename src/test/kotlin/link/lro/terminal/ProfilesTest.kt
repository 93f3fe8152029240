/*
 * Runs one profile through the editor from creation to deletion and checks both the list card and
 * the stored data. Fields are located by their index among editable nodes, so the test depends on
 * the editor's order: name, host, port, user, password. After the first save, the lro_profiles.xml
 * file is read straight from disk to check that neither the password nor the host appears there as
 * plain text.
 */
package link.lro.terminal

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import link.lro.agent.appRule
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LroTestRunner::class)
class ProfilesTest {
    @get:Rule
    val rule = appRule()

    private fun text(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun click(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()
    /**
     * Scrolling first brings fields into view that may lie below the visible part of the editor.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i].performScrollTo()

    /** Job 3: new / edit / delete through the editor; the card shows name and user@host:port; stored encrypted. */
    @Test
    fun newEditDelete() {
        OnboardingStore.setSeen(rule.activity, true)
        rule.activityRule.scenario.recreate()
        click(R.string.term_new)
        field(0).performTextInput("Box")
        field(1).performTextInput("box.example")
        // Replacement overwrites whatever the port field already holds, where input would append
        // to it.
        field(2).performTextReplacement("2200")
        field(3).performTextInput("alice")
        field(4).performTextInput("pw-9f3k1")
        click(R.string.term_save)
        rule.onNodeWithText("Box").assertIsDisplayed()
        // The card joins user, host and port as user@host:port, here with port 2200.
        rule.onNodeWithText("alice@box.example:2200").assertIsDisplayed()
        assertEquals("pw-9f3k1", ProfileStore.list().single().password)
        // walk searches all of dataDir for the preferences file, and single fails if it is missing
        // or found more than once.
        val prefs = rule.activity.dataDir.walk().single { it.name == "lro_profiles.xml" }.readText()
        // ProfileStore.list above still returns the password, so the store holds it in a form that
        // is decoded on read.
        assertFalse("pw-9f3k1" in prefs || "box.example" in prefs)

        click(R.string.term_edit)
        field(0).performTextReplacement("Box 2")
        click(R.string.term_save)
        rule.onNodeWithText("Box 2").assertIsDisplayed()
        // The old name must be gone, showing the edit replaced the profile instead of adding a
        // second one.
        rule.onNodeWithText("Box").assertDoesNotExist()

        click(R.string.term_edit)
        click(R.string.term_delete)
        rule.onNodeWithText(text(R.string.term_delete_connection_body, "Box 2")).assertIsDisplayed()
        // The dialog's Delete is chosen over the editor's button with the same text.
        rule.onNode(hasText(text(R.string.term_delete)) and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText(text(R.string.term_no_connections)).assertIsDisplayed()
        assertTrue(ProfileStore.list().isEmpty())
    }
}
