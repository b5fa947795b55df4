/*
 * Shows the taxonomy destination, giving TaxonomyScreen the whole current app snapshot and a back
 * action.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

@Composable
internal fun TaxonomyRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    vm: AppViewModel,
    nav: NavHostController,
    snapshotState: State<AppSnapshot>,
) {
    // The snapshot value is read during composition, so changes recompose this screen; back pops
    // the stack.
    TaxonomyScreen(vm, snapshotState.value, { nav.popBackStack() })
}
