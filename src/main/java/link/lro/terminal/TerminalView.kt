/*
 * Renders one terminal session in Compose and turns taps and key presses into the bytes the
 * session sends. TerminalView lays out the profile's tabs, then TermBody, then ExtraKeys. TermBody
 * collects the session's screen, cursor, scrollback count and mouse flag, measures one monospace
 * cell to size the viewport in columns and rows, and draws each row through rowText and termColor.
 * ExtraKeys passes soft-keyboard edits of a hidden field through typedText and applyModifiers,
 * while its key chips send control codes or arrowKey sequences directly. The sticky Ctrl and Shift
 * flags live in the view model and are cleared after one typed key.
 */
package link.lro.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import link.lro.agent.ConnState
import link.lro.agent.ui.*
import link.lro.agent.ui.theme.*

// ---- input rules ----

/** The hidden input field always holds this; what follows it was typed, its loss is a backspace. */
internal const val INPUT_SENTINEL = " "

/** What the terminal gets for the input field's new [value]: typed text (Enter as CR) or DEL. */
internal fun typedText(value: String): String =
    if (value.isEmpty()) "\u007f" else value.removePrefix(INPUT_SENTINEL).replace('\n', '\r')

/** Sticky modifiers on typed text: Shift upper-cases, Ctrl maps letters and @..._ to their control codes. */
internal fun applyModifiers(text: String, ctrl: Boolean, shift: Boolean): String {
    // Upper-casing runs before the Ctrl mapping, so Ctrl+Shift+c and Ctrl+c both yield 0x03.
    val shifted = if (shift) text.uppercase() else text
    if (!ctrl) return shifted
    // Masking to the low five bits turns a letter or @..._ into its control code: 'c' (0x63)
    // becomes 0x03, '[' (0x5B) becomes ESC 0x1B and '@' becomes NUL. Upper-case letters fall
    // inside @..._ as well, and every other character passes through unchanged.
    return shifted.map { c -> if (c in 'a'..'z' || c in '@'..'_') (c.code and 0x1f).toChar() else c }.joinToString("")
}

/** Arrow [dir] 'A' up, 'B' down, 'C' right, 'D' left; SS3 form in application-cursor mode. */
internal fun arrowKey(dir: Char, appCursor: Boolean): String = if (appCursor) "\u001bO$dir" else "\u001b[$dir"

/**
 * Sixteen entries read by termColor for indices 0..15, so that range always lands inside the
 * table.
 */
private val ANSI16 = longArrayOf(
    0xFF000000, 0xFFCD3131, 0xFF0DBC79, 0xFFE5E510, 0xFF2472C8, 0xFFBC3FBC, 0xFF11A8CD, 0xFFE5E5E5,
    0xFF666666, 0xFFF14C4C, 0xFF23D18B, 0xFFF5F543, 0xFF3B8EEA, 0xFFD670D6, 0xFF29B8DB, 0xFFFFFFFF,
)

/** xterm 256-colour [index]: 16 ANSI colours, the 6x6x6 cube, the grey ramp; outside 0..255 the [default]. */
internal fun termColor(index: Int, default: Color): Color = when (index) {
    in 0..15 -> Color(ANSI16[index])
    in 16..231 -> {
        // Each cube component 0..5 maps to 0 or 55+40v, which gives the levels 0, 95, 135, 175,
        // 215 and 255.
        val level = { v: Int -> if (v == 0) 0 else 55 + v * 40 }
        // n packs the three components in base 6: red is n/36, green (n/6)%6 and blue n%6.
        val n = index - 16
        // Example: index 196 gives n 180 and components 5, 0, 0, so Color(255, 0, 0). The grey
        // ramp below runs from 8 at 232 to 238 at 255 in steps of 10.
        Color(level(n / 36), level(n / 6 % 6), level(n % 6))
    }
    in 232..255 -> (8 + (index - 232) * 10).let { Color(it, it, it) }
    else -> default
}

/** One grid row as styled text; the cursor cell (padded out when past the text) drawn in accent. */
internal fun rowText(row: List<TermRun>, cursorCol: Int?): AnnotatedString = buildAnnotatedString {
    // Each run becomes one span; a colour index outside 0..255 falls back to BpInk for text or
    // BpCanvas for background.
    row.forEach { r ->
        val fg = termColor(r.fg, BpInk)
        // A negative background without reverse leaves the background unset, so the canvas behind
        // shows through. With reverse, termColor's BpCanvas default gives the swap a colour to use
        // as text.
        val bg = if (r.bg < 0 && !r.reverse) Color.Unspecified else termColor(r.bg, BpCanvas)
        // Reverse video swaps the two colours; bold is the only other attribute drawn.
        withStyle(
            SpanStyle(
                color = if (r.reverse) bg else fg,
                background = if (r.reverse) fg else bg,
                fontWeight = if (r.bold) FontWeight.Bold else null,
            ),
        ) { append(r.text) }
    }
    // A null or negative cursorCol draws no cursor.
    if (cursorCol != null && cursorCol >= 0) {
        // length is the builder's text so far. A cursor past it pads with spaces: with length 3
        // and cursorCol 5, three spaces are appended so the range 5..6 exists to style.
        if (length <= cursorCol) append(" ".repeat(cursorCol + 1 - length))
        // The cursor style is added on top of the run styles for that one character.
        addStyle(SpanStyle(color = BpCanvas, background = BpAccent), cursorCol, cursorCol + 1)
    }
}

/** The whole screen as plain text, for "copy all". */
internal fun screenText(screen: List<List<TermRun>>): String =
    screen.joinToString("\n") { row -> row.joinToString("") { it.text }.trimEnd() }.trimEnd()

/**
 * Shared by the cell measurement and the drawn rows, so the measured cell matches the laid-out
 * glyphs.
 */
private val TermStyle = TextStyle(fontFamily = MonoFontFamily, fontSize = 13.sp, color = BpInk)

/** The open profile's terminal: tabs, the grid, reconnect, extra keys and the hidden input. */
@Composable
internal fun TerminalView(vm: TerminalViewModel, session: TermSession, onBrowse: (Profile) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Outlives the auth dialog, which closes as the retry starts.
    val scope = rememberCoroutineScope()
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    // All open sessions are collected, but the tab row shows only those with this session's
    // profile id.
    val tabs = sessions.filter { it.profile.id == session.profile.id }
    val phase by session.phase.collectAsStateWithLifecycle()
    val authFailed by session.authFailed.collectAsStateWithLifecycle()
    var confirmClose by remember { mutableStateOf(false) }
    // Keyed on the session, so switching tabs drops a dialog that was opened for another session.
    var authDialog by remember(session) { mutableStateOf(false) }
    // Reruns only when authFailed or the session changes, so the dialog opens once per change to
    // true and does not reopen while authFailed stays true.
    LaunchedEffect(session, authFailed) { if (authFailed) authDialog = true }
    Column(Modifier.fillMaxSize()) {
        TermTopBar(session.profile.name, stringResource(R.string.term_connections_cd) to vm::backToList) {
            IconAction(Icons.Outlined.FolderOpen, stringResource(R.string.term_browse_files_cd)) { onBrowse(session.profile) }
            IconAction(Icons.Outlined.ContentCopy, stringResource(R.string.term_copy_all_cd)) {
                // Reads session.screen.value at click time, so the copy is the grid as it is then.
                clipboard.setText(AnnotatedString(screenText(session.screen.value)))
            }
            IconAction(Icons.Outlined.Close, stringResource(R.string.term_close_tab)) { confirmClose = true }
        }
        val thisTab = stringResource(R.string.term_this_tab)
        Row(
            Modifier.fillMaxWidth().background(BpPanel).horizontalScroll(rememberScrollState()).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Labels are 1-based positions in the filtered list, so closing a tab renumbers the
            // tabs after it.
            tabs.forEachIndexed { i, s ->
                val tabPhase by s.phase.collectAsStateWithLifecycle()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The phase reaches ConnState.from by its ordinal, so the order of TermPhase's
                    // entries decides which dot is shown.
                    StatusDot(ConnState.from(tabPhase.ordinal))
                    // Only the current tab gets the state description, which is read out with its
                    // number.
                    ToggleChip(
                        "${i + 1}",
                        s == session,
                        Modifier.semantics { if (s == session) stateDescription = thisTab },
                    ) { vm.switchTab(s) }
                }
            }
            // A new tab opens on the same profile.
            IconAction(Icons.Outlined.Add, stringResource(R.string.term_new)) { vm.addTab(session.profile) }
        }
        // The grid takes the height the bars leave, and that height sets the row count reported to
        // the view model.
        TermBody(vm, session, Modifier.weight(1f))
        // Reconnect shows only while disconnected; the password button also needs a failed
        // authentication.
        if (phase == TermPhase.Disconnected) {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BpButtonPrimary(stringResource(R.string.term_reconnect), session::reconnect, modifier = Modifier.weight(1f))
                if (authFailed) BpButtonSecondary(stringResource(R.string.term_change_password), { authDialog = true })
            }
        }
        ExtraKeys(vm, session)
    }
    // Closing asks for confirmation first, and confirming closes only the current session.
    if (confirmClose) {
        BpConfirmDialog(
            stringResource(R.string.term_close_tab_title),
            stringResource(R.string.term_close_tab_body),
            stringResource(R.string.term_close_session),
            stringResource(R.string.term_cancel),
            onConfirm = { confirmClose = false; vm.closeTab(session) },
            onDismiss = { confirmClose = false },
        )
    }
    if (authDialog) {
        // Remembered inside the dialog branch, so the typed password is dropped when the dialog
        // closes and each opening starts empty.
        var password by remember { mutableStateOf("") }
        BpDialog(stringResource(R.string.term_auth_failed_title), stringResource(R.string.term_auth_failed_body), { authDialog = false }) {
            BpTextField(
                password,
                { password = it },
                stringResource(R.string.term_new_password),
                Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
            )
            // Disabled while the field is empty, so an empty password is never submitted.
            BpButtonPrimary(
                stringResource(R.string.term_retry),
                onClick = {
                    authDialog = false
                    val saved = vm.submitPasswordRetry(session, password)
                    // The view model saves the password once the retry connects; say so then.
                    scope.launch { if (saved.await()) toast(context, context.getString(R.string.term_password_saved)) }
                },
                enabled = password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Cancel only closes the dialog; authFailed and the Reconnect row stay as they were.
            BpButtonSecondary(stringResource(R.string.term_cancel), { authDialog = false }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** The measured grid (or the status text), sized to the view; drag scrolls, tap clicks when the program wants the mouse. */
@Composable
private fun TermBody(vm: TerminalViewModel, session: TermSession, modifier: Modifier) {
    val screen by session.screen.collectAsStateWithLifecycle()
    val isStatus by session.isStatus.collectAsStateWithLifecycle()
    val phase by session.phase.collectAsStateWithLifecycle()
    val cursor by session.cursor.collectAsStateWithLifecycle()
    val sb by session.sbCount.collectAsStateWithLifecycle()
    val mouseOn by session.mouseOn.collectAsStateWithLifecycle()
    val measurer = rememberTextMeasurer()
    // One cell is the measured size of "M", kept to at least 1x1 pixels so the column, row and tap
    // divisions below never divide by zero.
    val cell = remember(measurer) { measurer.measure("M", TermStyle).size.let { IntSize(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1)) } }
    // Row height in pixels, held as state for the drag-scroll modifier.
    val cellH = remember(cell) { mutableStateOf(cell.height.toFloat()) }
    // The scroll position and the follow flag start fresh for each session: at the top, with
    // following on.
    val scroll = remember(session) { ScrollState(0) }
    val autoFollow = remember(session) { mutableStateOf(true) }
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .background(BpCanvas)
            .testTag("term_grid")
            .terminalDragScroll(scroll, cellH, autoFollow)
            .pointerInput(session, mouseOn, sb) {
                // The tap detector exists only while mouse reporting is on. The pointerInput keys
                // restart this block when the session, mouse mode or scrollback count changes, so
                // the sb used below stays current.
                if (mouseOn) {
                    // Example: with 20 px cells and a scroll of 400 px, a tap at y 30 gives
                    // content row 21; with 20 scrollback rows that is terminal row 1.
                    detectTapGestures { o ->
                        // Rows above the terminal's viewport are scrollback.
                        session.sendMouse((o.x / cell.width).toInt(), ((o.y + scroll.value) / cell.height).toInt() - sb)
                    }
                }
            },
    ) {
        // Only whole cells count: 1080 px of width with 20 px cells gives 54 columns, and the
        // remainder stays empty.
        val cols = constraints.maxWidth / cell.width
        val rows = constraints.maxHeight / cell.height
        // Reports the size again whenever the session or the cell count changes.
        LaunchedEffect(session, cols, rows) { vm.noteViewport(cols, rows) }
        // Keyed on the per-session ScrollState, so following restarts with each session.
        LaunchedEffect(scroll) { followOutput(scroll, autoFollow) }
        // While isStatus is set, the screen holds a message, shown centred and faded instead of as
        // a grid.
        if (isStatus) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (phase == TermPhase.Connecting) CircularProgressIndicator(color = BpAccent, modifier = Modifier.size(24.dp))
                Text(screenText(screen), color = BpFade, fontSize = 13.sp, fontFamily = MonoFontFamily)
            }
        } else {
            // User scrolling is off here; the position moves only through the drag modifier and
            // followOutput.
            Column(Modifier.fillMaxSize().verticalScroll(scroll, enabled = false)) {
                // The screen list holds the scrollback rows first, then the viewport.
                screen.forEachIndexed { i, row ->
                    val cursorCol = cursor?.takeIf { sb + it.row == i }?.col
                    // The cursor row is viewport-relative, so sb is added: with 100 scrollback
                    // rows, cursor row 3 marks list row 103. One unwrapped line per row keeps each
                    // row at a whole multiple of the cell height, as the tap mapping's row
                    // arithmetic takes it.
                    Text(rowText(row, cursorCol), style = TermStyle, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}

/** Esc, Tab, sticky Ctrl, Ctrl-C, sticky Shift, arrows, and the keyboard button with the hidden input it opens. */
@Composable
private fun ExtraKeys(vm: TerminalViewModel, session: TermSession) {
    // The sticky flags live in the view model, so they survive recomposition and are cleared
    // through it.
    val ctrl by vm.ctrlActive.collectAsStateWithLifecycle()
    val shift by vm.shiftActive.collectAsStateWithLifecycle()
    // Application-cursor mode, set by the running program, picks which arrow sequences are sent.
    val appCursor by session.appCursor.collectAsStateWithLifecycle()
    val keyboard = LocalSoftwareKeyboardController.current
    // Shared by the keyboard button and the hidden field it focuses.
    val focus = remember { FocusRequester() }
    val arrowsCd = stringResource(R.string.term_arrow_keys_cd)
    // The hidden input sits outside the scrolling row, so focusing it scrolls nothing.
    Box {
        // The value passed in is fixed: the sentinel with the caret after it. Edits are never
        // stored back, so each onValueChange sees only the latest change against the sentinel, and
        // a change that leaves just the sentinel sends nothing.
        BasicTextField(
            value = TextFieldValue(INPUT_SENTINEL, TextRange(INPUT_SENTINEL.length)),
            onValueChange = { v ->
                val typed = typedText(v.text)
                if (typed.isNotEmpty()) {
                    // Only typed text gets the sticky modifiers; the chip keys below send their
                    // codes as they are and leave Ctrl and Shift set.
                    session.send(applyModifiers(typed, ctrl, shift))
                    // Sticky modifiers apply to one typed key only.
                    if (ctrl || shift) vm.clearModifiers()
                }
            },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
            modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focus).testTag("term_input"),
        )
        Row(
            Modifier.fillMaxWidth().background(BpPanel).horizontalScroll(rememberScrollState()).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Focuses the hidden field, then shows the soft keyboard for it.
            IconAction(Icons.Outlined.Keyboard, stringResource(R.string.term_show_keyboard_cd)) {
                focus.requestFocus()
                keyboard?.show()
            }
            // Esc sends 0x1B, Tab a horizontal tab, and Ctrl-C the single byte 0x03.
            ToggleChip(stringResource(R.string.term_key_esc), false) { session.send("\u001b") }
            ToggleChip(stringResource(R.string.term_key_tab), false) { session.send("\t") }
            // Ctrl and Shift toggle the view model's flags and show as selected while set.
            ToggleChip(stringResource(R.string.term_key_ctrl), ctrl, onClick = vm::toggleCtrl)
            ToggleChip(stringResource(R.string.term_key_ctrl_c), false) { session.send("\u0003") }
            ToggleChip(stringResource(R.string.term_key_shift), shift, onClick = vm::toggleShift)
            // One content description covers all four arrow chips.
            Row(Modifier.semantics { contentDescription = arrowsCd }, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // label + the arrow's final letter
                "←D↑A↓B→C".chunked(2).forEach { k -> ToggleChip(k.take(1), false) { session.send(arrowKey(k[1], appCursor)) } }
            }
        }
    }
}
