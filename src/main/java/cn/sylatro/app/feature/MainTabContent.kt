/*
 * Maps a page index to one screen and builds its navigation callbacks: 0 is recipes, 1 is shopping
 * and 2 is settings. Any other index draws nothing, because the when has no else branch.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

class MainTabContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val sheets: JournalSheets,
    private val snapshotState: State<AppSnapshot>
) {
    @Composable
    fun Content(index: Int) {
        when (index) {
            0 -> {
                val snapshot = snapshotState.value
                // Because remember is keyed on nav, the screen keeps one stable lambda across
                // recompositions until the controller changes. The recipe id goes straight into
                // the route.
                val onDetail: (String) -> Unit = remember(nav) {
                    {
                        nav.navigate("detail/$it")
                    }
                }
                val onNew: () -> Unit = remember(vm, nav) {
                    {
                        // openEditor(null) runs before the route change, so the view model gets
                        // that call ahead of the editor route.
                        vm.openEditor(null); nav.navigate("editor/new")
                    }
                }
                RecipesScreen(
                    vm,
                    snapshot,
                    onDetail,
                    onNew
                )
            }

            1 -> ShoppingScreen(vm, snapshotState.value)
            2 -> {
                val onTaxonomy: () -> Unit = remember(nav) { { nav.navigate("taxonomy") } }
                // This callback snaps the sheet deck back to page 0.
                val onSnapSheet: () -> Unit = remember(sheets) { { sheets.snapTo(0) } }
                val onVersion: () -> Unit = remember(nav) { { nav.navigate("version") } }
                val onTrash: () -> Unit = remember(nav) { { nav.navigate("trash") } }
                SettingsScreen(
                    vm,
                    onTaxonomy,
                    onSnapSheet,
                    onVersion,
                    onTrash
                )
            }
        }
    }
}
