/*
 * Hosts the journal sheet deck as a navigation destination, letting JournalSheetDeck pick the
 * index and RecipeTabsContent draw that page.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.AppSnapshot

@Composable
internal fun RecipeSheetDeckRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    sheets: JournalSheets,
    vm: AppViewModel,
    nav: NavHostController,
    snapshotState: State<AppSnapshot>,
) {
    // The same sheets object drives the deck and goes into the page content, which lets settings
    // move this deck.
    JournalSheetDeck(sheets) { index -> RecipeTabsContent(index, vm, nav, sheets, snapshotState) }
}
