package link.lro.terminal

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import link.lro.agent.ui.theme.LroTheme

/**
 * Host activity for the terminal.
 *
 * While the terminal is active, the volume keys act as modifiers: VOLUME_UP toggles
 * Ctrl and VOLUME_DOWN toggles Shift on key-up. Both keys are also consumed on
 * key-down so they don't change the volume. When the terminal isn't active they
 * behave as usual.
 */
class MainActivity : FragmentActivity() {

    internal val vm: TerminalViewModel by viewModels()

    /**
     * The launcher is registered as a field because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    private val requestNotif = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* the result is not used */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maybeRequestNotificationPermission()

        setContent {
            LroTheme { TerminalScreen(vm) }
        }
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on earlier
        // versions notifications need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Lock the session whenever the activity leaves the foreground.
    override fun onStop() {
        super.onStop()
        // onStop runs on every move to the background, including when the screen turns off, so the
        // session never stays unlocked behind another app.
        vm.lock()
    }

    // Swallow the volume keys' key-down while the terminal is active so they don't
    // change the volume.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true for the key-down as well as the key-up keeps the system from also
        // changing the volume, so a press toggles the modifier without side effects.
        if (vm.terminalActive() && isModifierKey(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    // Key-up toggles the modifier (Ctrl on VOLUME_UP, Shift on VOLUME_DOWN) and is
    // consumed.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (vm.terminalActive() && isModifierKey(keyCode)) {
            // Only the two modifier keys reach this point, so any key that is not VOLUME_UP is
            // VOLUME_DOWN and toggles Shift.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) vm.toggleCtrl() else vm.toggleShift()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun isModifierKey(keyCode: Int) =
        keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
}
