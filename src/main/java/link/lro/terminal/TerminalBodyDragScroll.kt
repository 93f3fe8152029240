package link.lro.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/**
 * Drag the terminal body to scroll; auto-follow stays on only while the view is within
 * one cell of the bottom. Events are read in the Initial pass.
 */
private suspend fun AwaitPointerEventScope.dragToScroll(
    scroll: ScrollState,
    cellH: MutableState<Float>,
    autoFollow: MutableState<Boolean>,
) {
    // requireUnconsumed = false lets a down that a child already consumed still start a drag here.
    val down = awaitFirstDown(requireUnconsumed = false)
    val id = down.id
    var lastY = down.position.y
    var dragging = false
    while (true) {
        // Reading in the Initial pass lets this handler see and consume moves before children act
        // on them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Stops once the tracked pointer is missing from the event.
        val change = event.changes.firstOrNull { it.id == id } ?: break
        if (!change.pressed) break
        // Slop is measured from the original down point, so slow drifts still start a drag once
        // the total passes it.
        if (!dragging && abs(change.position.y - down.position.y) > viewConfiguration.touchSlop) {
            dragging = true
        }
        if (dragging) {
            val delta = lastY - change.position.y // finger up → scroll down
            change.consume()
            if (delta != 0f) {
                scroll.dispatchRawDelta(delta)
                // Auto-follow stays on within one cell of the bottom; with cellH 18.6 and maxValue
                // 1000 that means value >= 982, and the threshold is at least 1 px.
                autoFollow.value = scroll.value >= scroll.maxValue - cellH.value.toInt().coerceAtLeast(1)
            }
        }
        // lastY updates even before dragging starts, so the first dragged delta covers only the
        // latest move, not the slop distance.
        lastY = change.position.y
    }
}

/** The terminal body's drag-to-scroll (see [dragToScroll]), one gesture after another. */
internal fun Modifier.terminalDragScroll(
    scroll: ScrollState,
    cellH: MutableState<Float>,
    autoFollow: MutableState<Boolean>,
): Modifier = pointerInput(scroll, cellH, autoFollow) {
    awaitEachGesture { dragToScroll(scroll, cellH, autoFollow) }
}
