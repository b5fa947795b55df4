/*
 * Shows the recipe editor for the back-stack "id" argument, where "new" opens a blank recipe. An
 * effect opens the editor only while the view model has none, so an editor already opened from the
 * detail page is kept. Nothing renders until an editor exists, and closing clears the editor
 * before popping back.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

internal class RecipeEditorRoute(private val vm: AppViewModel, private val snapshotState: State<AppSnapshot>, private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val recipeId = back.arguments?.getString("id")
        // The recipe list is also a key, so if the id is not yet in the snapshot, the lookup runs
        // again when the recipes change.
        LaunchedEffect(recipeId, snapshotState.value.recipes) {
            if (vm.editor == null) {
                if (recipeId == "new") vm.openEditor(null)
                else snapshotState.value.recipes.firstOrNull { it.recipe.id == recipeId }?.let(vm::openEditor)
            }
        }
        val editor = vm.editor ?: return
        EditorScreen(vm, snapshotState.value, editor) { vm.clearEditor(); nav.popBackStack() }
    }
}
