/*
 * Shows the version screen for this destination, passing the update view model straight through.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.update.VersionViewModel

@Composable
internal fun VersionRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    updates: VersionViewModel,
    nav: NavHostController,
) {
    // Back pops the current back stack entry rather than navigating to a fixed route.
    VersionScreen(updates, { nav.popBackStack() })
}
