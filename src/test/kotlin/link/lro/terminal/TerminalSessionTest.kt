/*
 * Drives a live terminal session over SSH through the activity and its view model, then checks the
 * pure key-translation functions offline. Each step in the session test is proven by what the
 * remote shell prints back, or by view-model state read between steps.
 */
package link.lro.terminal

import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import link.lro.agent.appRule
import link.lro.agent.str
import link.lro.host.LroTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LroTestRunner::class)
class TerminalSessionTest {
    @get:Rule
    val rule = appRule()
    private val vm get() = rule.activity.vm

    /**
     * The non-short-circuit and always dispatches the release as well; the result is true only
     * when both the press and the release were consumed.
     */
    private fun volume(code: Int): Boolean = rule.runOnUiThread {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) and
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun echo(marker: String) {
        // The escaped dollar reaches the shell as $((6*7)), so seeing marker-42 proves the shell
        // ran the line rather than just echoing it.
        rule.sshType("echo $marker-\$((6*7))\n")
        rule.sshAwait("$marker-42")
    }

    /** Job 4: prompt, typed command, arrows in app-cursor mode, Ctrl-C, volume keys as sticky Ctrl/Shift, resize, reconnect. */
    @Test
    fun sessionOverSsh() {
        val m = "t2s${System.nanoTime() % 100_000}"
        rule.sshConnect()
        rule.sshAwait("lro@")
        echo("${m}a")
        rule.sshType("printf '\\033[?1h'; cat\n")
        // ESC [?1h selects application-cursor mode, in which the arrow must send ESC O A, which
        // the remote terminal echoes as ^[OA.
        rule.waitUntil(10_000) { vm.active.value!!.appCursor.value }
        rule.onNodeWithText("↑").performClick()
        rule.sshAwait("^[OA")
        rule.sshTap(R.string.term_key_ctrl_c)
        echo("${m}b")
        rule.sshType("sleep 30\n")
        rule.sshType("${m}w")
        rule.sshAwait("${m}w")
        assertTrue(volume(KeyEvent.KEYCODE_VOLUME_UP) && volume(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(vm.ctrlActive.value && vm.shiftActive.value)
        // Sticky Ctrl makes this c a ^C that ends the sleep 30, and both modifiers clear after it.
        rule.sshType("c")
        assertFalse(vm.ctrlActive.value || vm.shiftActive.value)
        echo("${m}c")
        rule.runOnUiThread { vm.noteViewport(57, 19) }
        // stty prints rows then columns, so the 57 by 19 viewport reads 19 57.
        rule.sshType("stty size\n")
        rule.sshAwait("19 57")
        rule.sshType("exit\n")
        rule.sshAwait(rule.str(R.string.term_reconnect))
        rule.sshTap(R.string.term_reconnect)
        rule.sshAwait("lro@")
        echo("${m}d")
        rule.sshTapCd(R.string.term_connections_cd)
        assertFalse(volume(KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(vm.ctrlActive.value)
    }

    /** Job 4 key rules: arrows per cursor mode, sticky Ctrl/Shift on typed text, Enter and backspace. */
    @Test
    fun keyRules() {
        assertEquals("\u001b[A", arrowKey('A', false))
        assertEquals("\u001bOD", arrowKey('D', true))
        assertEquals("\u0003", applyModifiers("c", ctrl = true, shift = false))
        assertEquals("\u0003", applyModifiers("c", ctrl = true, shift = true))
        assertEquals("\u001b1", applyModifiers("[1", ctrl = true, shift = false))
        assertEquals("LS -L", applyModifiers("ls -l", ctrl = false, shift = true))
        assertEquals("ls\r", typedText(INPUT_SENTINEL + "ls\n"))
        assertEquals("", typedText(INPUT_SENTINEL))
        assertEquals("\u007f", typedText(""))
    }
}
