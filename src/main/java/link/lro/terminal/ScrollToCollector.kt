package link.lro.terminal

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

private class ScrollToCollector(
    private val scroll: ScrollState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scroll.scrollTo(value)
    }
}
