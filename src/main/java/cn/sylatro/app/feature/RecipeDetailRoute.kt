/*
 * Shows one recipe's detail page, found in the current snapshot by the back-stack "id" argument,
 * or a title and empty-state message when no recipe matches. The edit and kitchen actions set
 * view-model state before navigating, so the editor and kitchen pages find that state already in
 * place.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

internal class RecipeDetailRoute(private val nav: NavHostController, private val vm: AppViewModel, private val snapshotState: State<AppSnapshot>) {
    @Composable operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val id = back.arguments?.getString("id")
        val full = snapshotState.value.recipes.firstOrNull { it.recipe.id == id }
        if (full == null) {
            PageTitle("菜谱", { nav.popBackStack() })
            EmptyState("菜谱不存在", "请返回菜谱列表。")
            return
        }
        DetailScreen(
            vm = vm, snapshot = snapshotState.value, full = full,
            onBack = { nav.popBackStack() },
            onEdit = { vm.openEditor(full); nav.navigate("editor/${full.recipe.id}") },
            onKitchen = { vm.run { markRecipeUsed(vm, full) }; nav.navigate("kitchen/${full.recipe.id}?step=") }
        )
    }
}
