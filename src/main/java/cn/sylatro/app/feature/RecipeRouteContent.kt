/*
 * Shows the journal tabs for "recipes"; other routes render nothing.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.Composable

@Composable
internal fun RecipeRouteContent(route: String, sheets: JournalSheets) {
    when (route) {
        "recipes" -> JournalTabs(sheets)
    }
}
