/*
 * Hosts the journal route as a JournalSheetDeck over the shared sheets, drawing each page with
 * MainTabContent from the same view model, controller and snapshot state.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

class JournalRouteContent(
    private val sheets: JournalSheets,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val snapshotState: State<AppSnapshot>
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A fresh MainTabContent is built on each call, but it holds only its constructor
        // arguments, so nothing carries over between pages.
        JournalSheetDeck(sheets) { page ->
            MainTabContent(vm, nav, sheets, snapshotState = snapshotState).Content(page)
        }
    }
}
