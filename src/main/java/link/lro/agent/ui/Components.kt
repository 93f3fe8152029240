/*
 * Shared Jetpack Compose pieces for the agent's screens: connection-state indicators, tinted
 * banners, a diagnostic dialog, a share prompt, cards, headings, buttons, a text field, badges and
 * stat tiles. StatusDot, ConnState.label and ConnStateBadge each map ConnState to a color or a
 * label. DiagnosticBanner looks a key up with diagnosticFor, shows the title through ErrorBanner
 * or WarningBanner (both built on the private BpBanner) and opens DiagnosticDialog when tapped.
 * The open flag is remembered state keyed by the diagnostic's code. BpTextField takes its colors
 * from LocalBpColors.current, while the other components use the top-level bp* theme values.
 */
package link.lro.agent.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import link.lro.core.R
import link.lro.agent.ConnState
import link.lro.agent.ui.theme.*

@Composable
fun StatusDot(state: ConnState, modifier: Modifier = Modifier) {
    // The when has no else branch, so adding a ConnState case means adding a branch here, in
    // label() and in ConnStateBadge.
    val color =
        when (state) {
            ConnState.Connected -> bpSuccess
            ConnState.Connecting -> bpWarning
            ConnState.Disconnected -> bpFade
        }
    Box(modifier = modifier.size(10.dp).clip(CircleShape).background(color))
}

/**
 * Returns fixed English text rather than string resources; ConnStateBadge shows the same three
 * states through R.string lookups instead.
 */
fun ConnState.label(): String =
    when (this) {
        ConnState.Connected -> "Connected"
        ConnState.Connecting -> "Connecting…"
        ConnState.Disconnected -> "Disconnected"
    }

/**
 * Shared frame for the two public banners: a full-width tinted row with a hairline border, a
 * colored left stripe, then the caller's content.
 */
@Composable
private fun BpBanner(kind: BannerKind, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Destructures a Pair of (stripe color, background color); Info is the only kind whose
    // background is an inline Color rather than a theme value.
    val (stripe, bg) =
        when (kind) {
            BannerKind.Danger -> bpDanger to bpDangerBg
            BannerKind.Warning -> bpWarning to bpWarningBg
            BannerKind.Info -> bpFade to Color(0x0F4F7297)
        }
    Row(
        modifier = modifier.fillMaxWidth().background(bg).border(1.dp, bpHairline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stripe has a fixed 56dp height inside a vertically centered Row, so content taller
        // than 56dp extends above and below it.
        Box(modifier = Modifier.width(3.dp).height(56.dp).background(stripe))
        content()
    }
}

@Composable
fun ErrorBanner(
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onExplain: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    BpBanner(BannerKind.Danger, modifier) {
        // The clickable goes before the padding, so the padded area is also tappable; with no
        // onExplain the Row gets a plain Modifier and does nothing on tap.
        Row(
            Modifier
                .then(if (onExplain != null) Modifier.clickable(onClick = onExplain) else Modifier)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("▲", color = bpDanger, fontSize = 12.sp)
            // The weight makes the message column take the leftover width, which pushes the
            // optional action text to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(message, color = bpInk, style = MaterialTheme.typography.bodyMedium)
                if (onExplain != null) ExplainHint()
            }
            // The action text appears only when both a label and a callback are given; either one
            // alone shows nothing.
            if (actionLabel != null && onAction != null) {
                Text(
                    actionLabel,
                    color = bpAccent,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = onAction),
                )
            }
        }
    }
}

@Composable
fun WarningBanner(message: String, onExplain: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    BpBanner(BannerKind.Warning, modifier) {
        // Same tap-area rule as ErrorBanner: clickable before padding, and only when onExplain is
        // set.
        Row(
            Modifier
                .then(if (onExplain != null) Modifier.clickable(onClick = onExplain) else Modifier)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("▲", color = bpWarning, fontSize = 12.sp)
            // Unlike ErrorBanner, this column has no weight because there is no trailing action to
            // push right.
            Column {
                Text(message, color = bpInk, style = MaterialTheme.typography.bodyMedium)
                if (onExplain != null) ExplainHint()
            }
        }
    }
}

@Composable
private fun ExplainHint() {
    // Resource text with " ›" appended, shown under the message only when the banner is tappable.
    Text(
        stringResource(R.string.diag_more) + " ›",
        color = bpAccent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = monoFontFamily,
        letterSpacing = 0.1.sp,
    )
}

/**
 * @param diagnosticKey Key looked up with [diagnosticFor].
 */
@Composable
fun DiagnosticBanner(
    diagnosticKey: String?,
    isError: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // diagnosticFor takes a nullable key and returns a Diagnostic whose title, sections and code
    // drive both the banner and the dialog.
    val diag = diagnosticFor(diagnosticKey)
    // Keying remember on diag.code resets open to false when the code changes. For example, if the
    // dialog is open for code A and the key now resolves to code B, the dialog closes instead of
    // showing B unasked.
    var open by remember(diag.code) { mutableStateOf(false) }
    val title = stringResource(diag.titleRes)
    if (isError) {
        // Always passes an onExplain lambda, so DiagnosticBanner's banners are always tappable and
        // always show ExplainHint.
        ErrorBanner(title, actionLabel, onAction, { open = true }, modifier)
    } else {
        WarningBanner(title, { open = true }, modifier)
    }
    // The dialog is composed only while open is true; its dismiss callback clears the flag, which
    // removes it on the next recomposition.
    if (open) DiagnosticDialog(diag) { open = false }
}

@Composable
fun DiagnosticDialog(diag: Diagnostic, onDismiss: () -> Unit) {
    // The back gesture or a tap outside calls onDismissRequest, and the Close button calls the
    // same onDismiss, so both paths end in the caller's state change.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(bpPanel)
                .border(1.dp, bpHairline)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionTitle(stringResource(diag.titleRes))
            DiagnosticSection(R.string.diag_what_h, diag.whatHappenedRes)
            DiagnosticSection(R.string.diag_impact_h, diag.impactRes)
            DiagnosticSection(R.string.diag_fix_h, diag.fixRes)
            // The code line is skipped for an empty or whitespace-only code.
            if (diag.code.isNotBlank()) {
                Text(stringResource(R.string.diag_code_label) + ": " + diag.code, color = bpDim, fontSize = 11.sp, fontFamily = monoFontFamily)
            }
            BpButtonSecondary(stringResource(R.string.diag_close), onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun DiagnosticSection(labelRes: Int, bodyRes: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionOverline(stringResource(labelRes))
        Text(stringResource(bodyRes), color = bpFade, fontSize = 13.sp, lineHeight = 19.5.sp)
    }
}

/**
 * A banner that lets the user share the app.
 * Opens the system share sheet with a pre-written message; nothing is sent automatically.
 */
@Composable
fun ShareBanner(modifier: Modifier = Modifier) {
    // The strings are read during composition because stringResource is composable and cannot be
    // called inside the non-composable clickable lambda below.
    val context = LocalContext.current
    val message = stringResource(R.string.shr_message)
    val chooser = stringResource(R.string.shr_chooser)
    Row(
        modifier
            .fillMaxWidth()
            .background(bpAccentSoft)
            .border(1.dp, bpAccent)
            .clickable {
                val intent =
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, message)
                    }
                // runCatching drops any exception from startActivity, such as having no activity
                // to handle the chooser, so the tap then does nothing visible.
                runCatching { context.startActivity(Intent.createChooser(intent, chooser)) }
            }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null contentDescription leaves the row's meaning to the title and subtitle text beside
        // the icon.
        Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(20.dp), tint = bpAccent)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(R.string.shr_title), color = bpInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.shr_subtitle), color = bpFade, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
fun BpCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Content is stacked in a Column with no padding, so callers add their own spacing inside.
    Column(modifier.fillMaxWidth().background(bpPanel).border(1.dp, bpHairline)) { content() }
}

@Composable
fun SectionOverline(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses the invariant locale, so the overline looks the same in every
    // device language.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = bpFade,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = monoFontFamily,
        letterSpacing = 2.sp,
        lineHeight = 13.sp,
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The 18sp/25sp pair is also the heading inside DiagnosticDialog.
    Text(text, modifier = modifier, color = bpInk, fontSize = 18.sp, lineHeight = 25.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun BpDivider(modifier: Modifier = Modifier) {
    // A 1dp full-width strip rather than a Material divider, so it uses bpHairline like the
    // component borders.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(bpHairline))
}

@Composable
fun BpButtonPrimary(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier, icon: @Composable (() -> Unit)? = null) {
    // When disabled, the button dims and the clickable is left off completely, so taps are
    // ignored.
    val bg = if (enabled) bpAccent else bpRaised
    val fg = if (enabled) bpOverlay else bpFade
    Box(
        modifier = modifier.height(56.dp).background(bg).then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An optional leading icon goes before the label with an 8dp gap; with no icon, the
            // label is centered alone.
            icon?.invoke()
            Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
        }
    }
}

@Composable
fun BpButtonDanger(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier, icon: @Composable (() -> Unit)? = null) {
    // Same layout and disabled handling as BpButtonPrimary; only the enabled background changes to
    // bpDanger.
    val bg = if (enabled) bpDanger else bpRaised
    val fg = if (enabled) bpOverlay else bpFade
    Box(
        modifier = modifier.height(56.dp).background(bg).then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            icon?.invoke()
            Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
        }
    }
}

@Composable
fun BpButtonSecondary(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier, icon: @Composable (() -> Unit)? = null) {
    // The lighter 40dp variant: it keeps the panel background in both states and shows the
    // disabled state through border and text color.
    val border = if (enabled) bpEdge else bpHairline
    val fg = if (enabled) bpInk else bpFade
    Box(
        modifier = modifier.height(40.dp).background(bpPanel).border(1.dp, border).then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            icon?.invoke()
            Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp)
        }
    }
}

@Composable
fun BpTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Reads the palette object from the composition local rather than the top-level bp* values.
    val c = LocalBpColors.current
    Column(modifier) {
        // The label is drawn as uppercase overline text above the field rather than through
        // OutlinedTextField's own label slot, so it never floats into the border.
        Text(label.uppercase(), color = c.fade, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = monoFontFamily, letterSpacing = 2.sp)
        Spacer(Modifier.height(4.dp))
        // isError changes the container to dangerBg and the border to danger, while the text keeps
        // the ink color.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            isError = isError,
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            trailingIcon = trailingIcon,
            shape = RectangleShape,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = c.ink, fontFamily = monoFontFamily),
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = c.ink,
                unfocusedTextColor = c.ink,
                disabledTextColor = c.fade,
                errorTextColor = c.ink,
                focusedContainerColor = c.panel,
                unfocusedContainerColor = c.panel,
                disabledContainerColor = c.raised,
                errorContainerColor = c.dangerBg,
                cursorColor = c.accent,
                selectionColors = TextSelectionColors(c.accent, c.accentRing),
                focusedBorderColor = c.edge,
                unfocusedBorderColor = c.hairline,
                disabledBorderColor = c.hairline,
                errorBorderColor = c.danger,
            ),
        )
    }
}

@Composable
fun BpBadge(label: String, color: Color, modifier: Modifier = Modifier) {
    // A compact bordered chip: a 6dp colored dot followed by monospace label text.
    Row(
        modifier = modifier.background(bpPanel).border(1.dp, bpHairline).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(color))
        Text(label, color = bpInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = monoFontFamily, letterSpacing = 1.sp)
    }
}

@Composable
fun ConnStateBadge(state: ConnState, modifier: Modifier = Modifier) {
    // Pairs a string resource id with a color; the id is resolved only when passed to BpBadge.
    val (label, color) =
        when (state) {
            ConnState.Connected -> R.string.cmp_connected to bpSuccess
            ConnState.Connecting -> R.string.cmp_connecting to bpWarning
            ConnState.Disconnected -> R.string.cmp_disconnected to bpFade
        }
    BpBadge(stringResource(label), color, modifier)
}

@Composable
fun BpStatTile(label: String, value: String, sub: String? = null, valueColor: Color = bpInk, modifier: Modifier = Modifier) {
    // Label, large monospace value and optional footnote, stacked with 4dp gaps.
    Column(
        modifier = modifier.background(bpPanel).border(1.dp, bpHairline).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = bpFade, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = monoFontFamily, letterSpacing = 1.sp)
        Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = monoFontFamily, letterSpacing = 0.sp)
        // With a null sub, no third line is added and the tile is shorter.
        if (sub != null) Text(sub, color = bpDim, fontSize = 11.sp, lineHeight = 15.sp)
    }
}
