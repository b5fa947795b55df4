/*
 * Shows kitchen mode for the recipe named by the back-stack "id" argument, or a title and
 * empty-state message if the current snapshot has no such recipe. The optional "step" argument,
 * the snapshot's timer and the shared remaining counter pass straight to the kitchen screen, whose
 * close action pops back.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

internal class KitchenRoute(private val nav: NavHostController, private val vm: AppViewModel, private val remaining: MutableLongState, private val snapshotState: State<AppSnapshot>) {
    @Composable operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val full = snapshotState.value.recipes.firstOrNull { it.recipe.id == back.arguments?.getString("id") }
        if (full == null) {
            PageTitle("厨房模式", { nav.popBackStack() })
            EmptyState("菜谱不存在", "请返回菜谱列表。")
            return
        }
        KitchenScreen(vm, full, back.arguments?.getString("step"), snapshotState.value.timer, remaining) { nav.popBackStack() }
    }
}
