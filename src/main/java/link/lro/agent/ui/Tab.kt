/*
 * Lists the app's tabs, each pairing a label string resource with an outlined Material icon;
 * declaration order sets each entry's ordinal and the order of entries.
 */
package link.lro.agent.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import link.lro.core.R

enum class Tab(val labelRes: Int, val icon: ImageVector) {
    Home(R.string.ar_tab_home, Icons.Outlined.Home),
    Tunnels(R.string.ar_tab_tunnels, Icons.Outlined.Router),
    Settings(R.string.ar_tab_settings, Icons.Outlined.Settings),
}
