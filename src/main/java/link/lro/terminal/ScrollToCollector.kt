package link.lro.terminal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

private class ScrollToCollector(
    private val scroll: ScrollState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scroll.scrollTo(value)
    }
}

/**
 * Auto-follow: while [autoFollow] is on, every growth of the output (the scroll range) scrolls
 * the body to its end.
 */
internal suspend fun followOutput(scroll: ScrollState, autoFollow: State<Boolean>) {
    snapshotFlow { if (autoFollow.value) scroll.maxValue else -1 }
        .filter { it >= 0 }
        .collect(ScrollToCollector(scroll))
}
