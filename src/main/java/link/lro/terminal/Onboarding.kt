/*
 * Steps through the fixed ONB_PAGES list one page at a time, keeping the page index and the "don't
 * show again" flag in composition state. Next advances the index. Skip, shown on every page but
 * the last, and Get started both run one finish action, which hands the flag to
 * OnboardingStore.setSeen and then calls onDone. The page marked natAnimation shows NatAnimation
 * in place of its icon and lists links that open through a view intent.
 */
package link.lro.terminal

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import link.lro.agent.ui.*
import link.lro.agent.ui.theme.*

private const val SITE = "https://lro.link"

/**
 * List order is page order; the dots and the last-page test both come from its size, so adding or
 * removing a page needs no other change here.
 */
private val ONB_PAGES = listOf(
    OnbPage(Icons.Outlined.Terminal, R.string.onb_page1_title, R.string.onb_page1_body),
    OnbPage(Icons.Outlined.Dns, R.string.onb_page2_title, R.string.onb_page2_body),
    OnbPage(Icons.Outlined.Keyboard, R.string.onb_page3_title, R.string.onb_page3_body),
    OnbPage(Icons.Outlined.FolderOpen, R.string.onb_page4_title, R.string.onb_page4_body),
    OnbPage(
        Icons.Outlined.Cloud,
        R.string.onb_page5_title,
        R.string.onb_page5_body,
        links = listOf(OnbLink(R.string.onb_link_connect, "$SITE/docs/connect"), OnbLink(R.string.onb_link_register, "$SITE/register")),
        natAnimation = true,
    ),
    OnbPage(Icons.Outlined.Lock, R.string.onb_page6_title, R.string.onb_page6_body),
)

/** First-run pages: next / skip / get started; "don't show again" decides whether they come back. */
@Composable
internal fun Onboarding(onDone: () -> Unit) {
    val context = LocalContext.current
    // Incremented only when not on the last page, so it stays within 0..lastIndex and
    // ONB_PAGES[index] stays in range.
    var index by remember { mutableIntStateOf(0) }
    // Starts ticked, so finishing without touching the checkbox passes true to setSeen.
    var dontShow by remember { mutableStateOf(true) }
    val page = ONB_PAGES[index]
    val last = index == ONB_PAGES.lastIndex
    // Shared by Skip and Get started, so both record the checkbox choice before leaving.
    val finish = {
        OnboardingStore.setSeen(context, dontShow)
        onDone()
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The fixed height keeps the row's space when Skip is hidden on the last page, so the
        // content below does not shift.
        Row(Modifier.fillMaxWidth().height(24.dp), horizontalArrangement = Arrangement.End) {
            if (!last) Text(stringResource(R.string.onb_skip), color = BpFade, fontSize = 14.sp, modifier = Modifier.clickable(onClick = finish))
        }
        // Paired with the equal-weight spacer further down, it splits the free height evenly and
        // centres the page content.
        Spacer(Modifier.weight(1f))
        if (page.natAnimation) NatAnimation() else Icon(page.icon, contentDescription = null, tint = BpAccent, modifier = Modifier.size(48.dp))
        SectionTitle(stringResource(page.title))
        Text(stringResource(page.body), color = BpFade, fontSize = 14.sp, lineHeight = 21.sp)
        page.links.forEach { link ->
            Text(
                stringResource(link.label) + " ›",
                color = BpAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // runCatching swallows a failed launch, for example when no app can handle the
                    // view intent, so the tap does nothing.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
                },
            )
        }
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ONB_PAGES.indices.forEach { i ->
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (i == index) BpAccent else BpHairline))
            }
        }
        // The whole row toggles the flag, and the checkbox also sets it directly, so either tap
        // target works.
        Row(Modifier.clickable { dontShow = !dontShow }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(dontShow, { dontShow = it }, colors = CheckboxDefaults.colors(checkedColor = BpAccent))
            Text(stringResource(R.string.onb_dont_show_again), color = BpInk, fontSize = 13.sp)
        }
        BpButtonPrimary(
            stringResource(if (last) R.string.onb_get_started else R.string.onb_next),
            onClick = { if (last) finish() else index++ },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Phone and server each reach out to the gateway in the middle: the way through NAT. */
@Composable
private fun NatAnimation() {
    // t climbs linearly from 0 to 1 over 1600 ms, then starts again at 0.
    val t by rememberInfiniteTransition(label = "nat").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1600, easing = LinearEasing)),
        label = "nat",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Smartphone, contentDescription = null, tint = BpInk, modifier = Modifier.size(36.dp))
        Canvas(Modifier.width(180.dp).height(40.dp)) {
            val y = size.height / 2
            drawLine(BpHairline, Offset(0f, y), Offset(size.width, y), strokeWidth = 2.dp.toPx())
            // The vertical line at half the width stands for the gateway; both packets reach it
            // when t gets to 1.
            drawLine(BpEdge, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), strokeWidth = 2.dp.toPx())
            // Both packets travel toward the gateway line in the middle.
            drawCircle(BpAccent, 5.dp.toPx(), Offset(size.width / 2 * t, y))
            // Moves from the right edge to the middle: at t = 0.5 it sits at three quarters of the
            // width, while the left packet, at width / 2 * t, sits at one quarter.
            drawCircle(BpAccent, 5.dp.toPx(), Offset(size.width * (1 - t / 2), y))
        }
        Icon(Icons.Outlined.Dns, contentDescription = null, tint = BpInk, modifier = Modifier.size(36.dp))
    }
}
