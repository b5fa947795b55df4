/*
 * Lays out the main screen as a column: a timer banner while one exists, a progress bar while the
 * view model is busy, the navigation host, and journal tabs on the recipes route. Every route
 * shares one view model, navigation controller and snapshot state. The class only holds these
 * dependencies and is invoked as a composable with the scaffold's padding.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.update.VersionViewModel

internal class RecipeAppContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val sheets: JournalSheets,
    private val snapshot: State<AppSnapshot>,
    private val updates: VersionViewModel,
    private val route: String?,
    private val now: MutableLongState,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading snapshot.value here makes the column recompose when the timer appears or
            // clears.
            snapshot.value.timer?.let { timer ->
                Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
                    TimerBanner(timer, snapshot, nav, vm, now)
                }
            }
            if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the host all height the banner, progress bar and tabs leave free;
            // "recipes" is the start destination.
            NavHost(nav, "recipes", Modifier.weight(1f)) {
                composable("recipes") {
                    RecipesRoute(sheets, vm, nav, snapshot)
                }
                composable("version") { VersionRoute(updates, nav) }
                composable("trash") { TrashRoute(vm, nav, snapshot) }
                composable("taxonomy") { TaxonomyRoute(vm, nav, snapshot) }
                composable("detail/{id}") { DetailRoute(nav, vm, snapshot) }
                composable("editor/{id}") { EditorRoute(vm, snapshot, nav) }
                // step is an optional query argument, so both kitchen/5 and kitchen/5?step=2 match
                // this destination.
                composable(
                    "kitchen/{id}?step={step}",
                ) { KitchenRoute(nav, vm, snapshot)(this, it) }
            }
            // route comes from the constructor, so tab visibility follows the caller's value
            // rather than reading the host's current destination here.
            if (route == "recipes") {
                JournalTabs(sheets.selected, sheets::select)
            }
        }
    }
}
