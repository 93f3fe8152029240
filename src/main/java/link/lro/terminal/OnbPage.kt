package link.lro.terminal

import androidx.compose.ui.graphics.vector.ImageVector

// One onboarding page.
internal data class OnbPage(
    val icon: ImageVector,
    val title: Int,
    val body: Int,
    val links: List<OnbLink> = emptyList(),
    val natAnimation: Boolean = false,
)
