/*
 * Names the platform's generic monospace family for reuse across the UI.
 */
package link.lro.agent.ui.theme

import androidx.compose.ui.text.font.FontFamily

val MonoFontFamily = FontFamily.Monospace
