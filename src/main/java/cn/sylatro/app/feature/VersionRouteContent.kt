/*
 * Shows the version screen for its route, passing the update view model and a back callback that
 * pops the navigation stack.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.update.VersionViewModel

class VersionRouteContent(
    private val updates: VersionViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed on nav, so VersionScreen gets the same back callback across recompositions.
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        VersionScreen(updates, onBack)
    }
}
