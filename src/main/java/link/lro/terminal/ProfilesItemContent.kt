package link.lro.terminal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * One card per saved profile; the count on a card is how many open sessions use that
 * profile. Tapping connects, the second action opens the editor for it.
 */
class ProfilesItemContent(
    private val items: List<Profile>,
    private val onConnect: (Profile) -> Unit,
    private val sessions: State<List<TermSession>>,
    private val editing: MutableState<Profile?>,
    private val showEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // Profiles are matched by id, so an edited copy of a profile still counts the sessions
        // opened from it.
        val openCount = sessions.value.count { it.profile.id == p.id }
        // Setting editing before showEditor makes the editor's profile available by the time it is
        // shown.
        ProfileCard(p, openCount, { onConnect(p) }, { editing.value = p; showEditor.value = true })
    }
}
