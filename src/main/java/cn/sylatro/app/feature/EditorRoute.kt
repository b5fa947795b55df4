/*
 * Renders the editor destination by reading the "id" argument, having the view model open an
 * editor for the matching recipe or a blank one for "new", and showing EditorScreen only once
 * vm.editor is set; going back clears that editor and then pops the back stack.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

internal class EditorRoute(
    private val vm: AppViewModel,
    private val snapshotState: State<AppSnapshot>,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        back: NavBackStackEntry,
    ) {
        val snapshot = snapshotState.value
        val id = back.arguments?.getString("id")
        // Keyed on recipes as well as id, so it reruns once the matching recipe appears, and an
        // already open editor is never replaced.
        LaunchedEffect(id, snapshot.recipes) {
            if (vm.editor == null) {
                if (id != "new") {
                    val full = snapshotState.value.recipes.firstOrNull { it.recipe.id == id }
                    if (full != null) {
                        vm.openEditor(full)
                    }
                } else {
                    vm.openEditor(null)
                }
            }
        }
        val editor = vm.editor
        if (editor != null) {
            // Clearing first lets the next visit open a fresh editor.
            val onBack: () -> Unit =
                remember(vm, nav) {
                    {
                        vm.clearEditor()
                        nav.popBackStack()
                    }
                }
            EditorScreen(vm, snapshot, editor, onBack)
        }
    }
}
