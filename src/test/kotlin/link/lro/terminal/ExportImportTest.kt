package link.lro.terminal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import link.lro.agent.appRule
import link.lro.agent.skipOnboarding
import link.lro.agent.str
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(LroTestRunner::class)
class ExportImportTest {
    @get:Rule
    val rule = appRule()

    private fun tap(id: Int) = rule.onNode(hasText(rule.str(id)) and hasClickAction()).performScrollTo().performClick()
    private fun inDialog(m: SemanticsMatcher) = rule.onAllNodes(m and hasAnyAncestor(isDialog()))
    private fun toastIs(id: Int, vararg a: Any) = assertEquals(rule.str(id, *a), ShadowToast.getTextOfLatestToast())

    /** The passphrase dialog: [pass] into its fields, then its [action] button. */
    private fun passphrase(action: Int, vararg pass: String) {
        // Fields are filled in order: export takes passphrase and confirmation, import only one.
        pass.forEachIndexed { i, p -> inDialog(hasSetTextAction())[i].performTextInput(p) }
        // Index 0 is the dialog's button carrying this label.
        inDialog(hasText(rule.str(action)) and hasClickAction())[0].performClick()
        rule.waitForIdle()
    }

    /** Answers the file picker that the app started with [file], as the system's picker does. */
    private fun pick(file: File) = rule.runOnUiThread {
        val a = shadowOf(rule.activity)
        // Answers the last picker intent the app started, so each pick must follow exactly one
        // picker start.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Job 10: Settings → export to a picked file; the profiles deleted, imported back (a wrong passphrase
     * refused); with backup on, the export is sealed with the backup passphrase.
     */
    @Test
    fun exportImport() {
        val a = Host.sshProfile("pw-a")
        // The second profile uses key auth with a null password, so the round trip covers both
        // auth types.
        val b = a.copy(id = "b", name = "Beta", authType = AuthType.KEY, password = null, privateKey = "KEY", passphrase = "kp")
        val file = File(rule.activity.cacheDir, "export.bin")
        rule.skipOnboarding()
        listOf(a, b).forEach(rule.activity.vm::saveProfile)
        rule.sshTapCd(R.string.term_settings_cd)
        tap(R.string.tset_export_to_file)
        passphrase(R.string.tset_export, "exp-pass", "exp-pass")
        pick(file)
        toastIs(R.string.tset_toast_profiles_exported)

        // With both profiles deleted, the count 2 and the list equality can only come from the
        // file.
        listOf(a, b).forEach { rule.activity.vm.deleteProfile(it.id) }
        tap(R.string.tset_import_from_file)
        pick(file)
        passphrase(R.string.tset_import, "wrong")
        toastIs(R.string.tset_toast_import_failed)
        tap(R.string.tset_import_from_file)
        pick(file)
        passphrase(R.string.tset_import, "exp-pass")
        toastIs(R.string.tset_toast_imported, 2)
        assertEquals(listOf(a, b), rule.activity.vm.profiles.value)

        // With backup on, the file is sealed with the backup passphrase and the picker opens without asking.
        rule.activity.vm.enableBackup("bk")
        tap(R.string.tset_export_to_file)
        pick(file)
        toastIs(R.string.tset_toast_profiles_exported)
        tap(R.string.tset_import_from_file)
        pick(file)
        // Import still asks for a passphrase, and the backup passphrase "bk" opens the file.
        passphrase(R.string.tset_import, "bk")
        toastIs(R.string.tset_toast_imported, 2)
    }
}
