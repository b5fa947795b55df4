/*
 * Maps a sheet index to its page and wires each page's callbacks to navigation routes or the view
 * model, so pages never touch the nav controller themselves.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

// Page 0 shows recipes, 1 the shopping list and 2 the settings; other indices show nothing.
@Composable
internal fun RecipeTabsContent(
    index: Int,
    vm: AppViewModel,
    nav: NavHostController,
    sheets: JournalSheets,
    snapshotState: State<AppSnapshot>,
) {
    when (index) {
        // A recipe id passed to the detail callback becomes the route, e.g. 7 gives detail/7; new
        // recipes call vm.openEditor(null) before editor/new is pushed.
        0 -> RecipesScreen(vm, snapshotState.value, { nav.navigate("detail/$it") }, { vm.openEditor(null); nav.navigate("editor/new") })
        1 -> ShoppingScreen(vm, snapshotState.value)
        // snapTo(0) asks the shared sheet deck to show index 0, which this when draws as the
        // recipes page.
        2 -> SettingsScreen(vm, { nav.navigate("taxonomy") }, { sheets.snapTo(0) }, { nav.navigate("version") }, { nav.navigate("trash") })
    }
}
