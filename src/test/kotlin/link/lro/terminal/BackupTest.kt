/*
 * Exercises encrypted profile backup across a simulated reinstall. The first activity saves a
 * profile, enables backup, which must create profiles.backup in filesDir, and changes the
 * passphrase. The profile preferences are then wiped and a second activity restores from the blob
 * and finally turns backup off. Each passphrase check depends on the change made before it, so the
 * steps must stay in this order.
 */
package link.lro.terminal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import link.lro.agent.hostEffects
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(LroTestRunner::class)
class BackupTest {
    /**
     * An empty compose rule starts no activity of its own, so each phase launches and closes
     * MainActivity itself.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = hostEffects { createEmptyComposeRule(it) }

    private val app = ApplicationProvider.getApplicationContext<TerminalApp>()
    /**
     * The backup file whose presence is checked after enabling and after turning off.
     */
    private val blob = File(app.filesDir, "profiles.backup")

    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun node(id: Int) = rule.onNodeWithText(text(id))
    private fun click(id: Int) = node(id).performScrollTo().performClick()
    /**
     * Matches only text under a dialog, so a node with the same text outside the dialog is not
     * clicked.
     */
    private fun dialogClick(id: Int) = rule.onNode(hasText(text(id)) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Text fields are picked by their order among editable nodes; in these steps index 0 is the
     * passphrase and 1 its confirmation.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun toastIs(id: Int, vararg a: Any) = assertEquals(text(id, *a), ShadowToast.getTextOfLatestToast())

    /** Job 9: enable (confirm must match), change passphrase, restore after a reinstall (old passphrase refused), turn off. */
    @Test
    fun backupSurvivesReinstall() {
        // Marking onboarding seen before launch keeps it from covering the settings entry.
        OnboardingStore.setSeen(app, true)
        val first = ActivityScenario.launch(MainActivity::class.java)
        first.onActivity { it.vm.saveProfile(Host.sshProfile("pw-1")) }
        rule.onNodeWithContentDescription(text(R.string.term_settings_cd)).performClick()
        field(0).performTextInput("alpha")
        field(1).performTextInput("beta")
        node(R.string.tset_passphrases_mismatch).assertExists()
        // While the two entries differ the enable button has no click action, so it cannot be used
        // until the confirmation matches.
        node(R.string.tset_enable_backup).assertHasNoClickAction()
        field(1).performTextReplacement("alpha")
        click(R.string.tset_enable_backup)
        node(R.string.tset_status_on).assertExists()
        assertTrue(blob.exists())
        click(R.string.tset_change_passphrase)
        field(0).performTextInput("gamma")
        field(1).performTextInput("gamma")
        dialogClick(R.string.tset_save)
        toastIs(R.string.tset_toast_passphrase_changed)
        // The first activity is closed before the wipe so that only the second one is on screen
        // for the restore.
        first.close()

        // Deleting the lro_profiles preferences and re-running ProfileStore.init stands in for a
        // reinstall, while profiles.backup in filesDir is left in place.
        app.deleteSharedPreferences("lro_profiles")
        ProfileStore.init(app)
        ActivityScenario.launch(MainActivity::class.java)
        node(R.string.term_restore_title).performClick()
        field(0).performTextInput("alpha")
        click(R.string.tset_restore)
        // alpha was replaced by gamma, so restoring with it must be refused.
        toastIs(R.string.tset_toast_wrong_passphrase)
        field(0).performTextInput("gamma")
        click(R.string.tset_restore)
        // The 1 fills the restored-count placeholder and matches the single saved profile.
        toastIs(R.string.tset_toast_restored, 1)
        node(R.string.tset_status_on).assertExists()
        // The restored profile carries the pw-1 password saved before the wipe.
        assertEquals("pw-1", ProfileStore.list().single().password)

        click(R.string.tset_turn_off_backup)
        dialogClick(R.string.tset_turn_off)
        node(R.string.tset_status_off).assertExists()
        // Turning backup off also deletes the blob file.
        assertFalse(blob.exists())
    }
}
