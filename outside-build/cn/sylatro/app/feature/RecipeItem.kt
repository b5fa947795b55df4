/*
 * Draws one row of a lazy recipe list from its index: an optional cover, the category path, the
 * name, a time summary, tags and a favourite star, followed by a divider. Whether selection mode
 * is on and which ids are selected are shared MutableState values, so tapping a row either toggles
 * its id in the set or opens the recipe through onOpen. When draggable is set, the row also gets
 * the drag modifier.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.categoryPath

private class RecipeItem(
    private val items: List<RecipeFull>,
    private val draggable: Boolean,
    private val drag: RecipeDragState,
    private val recipes: List<Recipe>,
    private val saveOrder: (List<String>) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val onOpen: (Recipe) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val vm: AppViewModel,
    private val snapshot: AppSnapshot,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = run {
        // Reads items by position, so index must be below items.size or this throws.
        val full = items[index]
        val recipe = full.recipe
        // A row is highlighted only while selection mode is on, so ids still in selected after it
        // ends are not shown as selected.
        val isSelected = selecting.value && recipe.id in selected.value
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("recipe-" + recipe.id)
                .then(
                    if (draggable) {
                        // The drag modifier receives the whole recipes list and saveOrder, not
                        // just this row's recipe.
                        Modifier.recipeDragItem(drag, recipe.id, recipes, saveOrder)
                    } else {
                        Modifier
                    },
                )
                .background(if (isSelected) Color(0x33576745) else Color.Transparent)
                .clickable {
                    if (selecting.value) {
                        // Set plus and minus build a new set, so the assignment replaces the state
                        // value; for example, tapping b with {a, b} selected leaves {a}.
                        selected.value = if (isSelected) selected.value - recipe.id else selected.value + recipe.id
                    } else {
                        onOpen(recipe)
                    }
                }
        ) {
            // The cover appears only when coverPath is non-null, and it is marked decorative.
            recipe.coverPath?.let {
                Cover(it, vm.container.images, Modifier.fillMaxWidth().height(148.dp), decorative = true)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The checkbox has no change handler, so it only shows the state and the row's
                // clickable does the toggling.
                if (selecting.value) Checkbox(isSelected, null)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(categoryPath(recipe.categoryId, snapshot.categories), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Text(recipe.name + if (recipe.pinned) " · 置顶" else "", style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif)
                    // If only prepareMinutes is 10, just the prepare part is shown; if both times
                    // are null the list is empty, takeIf turns it into null, and no Text is drawn.
                    listOfNotNull(
                        recipe.prepareMinutes?.let { "准备 ${it}分" },
                        recipe.cookMinutes?.let { "烹饪 ${it}分" },
                    ).takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Tags are joined with two spaces and cut off with an ellipsis after two
                    // lines.
                    if (full.tags.isNotEmpty()) Text(
                        full.tags.joinToString("  ") { "#${it.name}" }, color = MaterialTheme.colorScheme.secondary,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (recipe.favorite) Text("★", Modifier.padding(horizontal = 6.dp), color = MaterialTheme.colorScheme.primary)
            }
            HorizontalDivider(color = Color(0xFFC4B393))
        }
    }
}
