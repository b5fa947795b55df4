/*
 * Shows the trash destination, handing TrashScreen only the trash part of the current app
 * snapshot.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

@Composable
internal fun TrashRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    vm: AppViewModel,
    nav: NavHostController,
    snapshotState: State<AppSnapshot>,
) {
    // Reading snapshotState.value here means a new snapshot recomposes this route with fresh trash
    // contents.
    TrashScreen(vm, snapshotState.value.trash, { nav.popBackStack() })
}
