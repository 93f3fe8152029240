/*
 * Feeds the dark palette into a Material 3 dark colour scheme and, inside that theme, provides the
 * same BpColors object through LocalBpColors, so Material components and code that reads the local
 * draw from one set of colours. The lower-case values give the palette constants and the monospace
 * family second names.
 */
package link.lro.agent.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The palette handed down to components that read it from the composition. */
data class BpColors(
    val canvas: Color = BpCanvas,
    val panel: Color = BpPanel,
    val raised: Color = BpRaised,
    val hairline: Color = BpHairline,
    val edge: Color = BpEdge,
    val ink: Color = BpInk,
    val fade: Color = BpFade,
    val accent: Color = BpAccent,
    val accentRing: Color = BpAccentRing,
    val danger: Color = BpDanger,
    val dangerBg: Color = BpDangerBg,
)

/**
 * Outside LroTheme a reader still gets a palette, because the factory builds BpColors() with every
 * default.
 */
val LocalBpColors = staticCompositionLocalOf { BpColors() }

@Composable
fun LroTheme(content: @Composable () -> Unit) {
    // Built with all defaults, so it holds the Bp constants; the colour scheme below and the
    // provided local both read from this one instance.
    val c = BpColors()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = c.accent,
            onPrimary = BpOverlay,
            background = c.canvas,
            onBackground = c.ink,
            surface = c.panel,
            onSurface = c.ink,
            surfaceVariant = c.raised,
            onSurfaceVariant = c.fade,
            surfaceContainerHigh = c.raised,
            outline = c.edge,
            error = c.danger,
        ),
    ) {
        CompositionLocalProvider(LocalBpColors provides c, content = content)
    }
}

// Lower-case names of the same palette (Components.kt reads these).
val bpPanel = BpPanel
val bpRaised = BpRaised
val bpHairline = BpHairline
val bpEdge = BpEdge
val bpInk = BpInk
val bpFade = BpFade
val bpDim = BpDim
val bpAccent = BpAccent
val bpAccentSoft = BpAccentSoft
val bpOverlay = BpOverlay
val bpSuccess = BpSuccess
val bpWarning = BpWarning
val bpWarningBg = BpWarningBg
val bpDanger = BpDanger
val bpDangerBg = BpDangerBg
val monoFontFamily = MonoFontFamily
