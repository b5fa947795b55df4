/*
 * Renders one recipe row in a lazy list and handles its taps, switching between opening the recipe
 * and toggling it in a multi-selection. The row reads the recipe at the given index, derives
 * whether it is checked from the shared selection-mode flag and selected-id set, and writes back
 * to that set on click. It shows an optional cover image, then a category path built from the
 * snapshot's categories, the name, timing and tags. Drag support is attached only when the caller
 * marks the list as draggable.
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.Tag
import cn.sylatro.app.core.database.categoryPath

@Composable
internal fun LazyItemScope.RecipeListItem(
    index: Int,
    items: List<RecipeFull>,
    draggable: Boolean,
    drag: RecipeDragState,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    snapshot: AppSnapshot,
    vm: AppViewModel,
    onOpen: (Long) -> Unit,
) {
    // The index must be within the list bounds, or the lookup throws.
    val full = items[index]
    val recipe = full.recipe
    // Ids left in the selected set do not highlight the row once selection mode is off.
    val checked = selecting.value && recipe.id in selected.value
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("recipe-${recipe.id}")
            .then(if (draggable) Modifier.recipeDragItem(drag, recipe.id) else Modifier)
            .background(if (checked) Color(0x33576745) else Color.Transparent)
            .clickable {
                // If selecting and id 7 is absent, tapping adds 7 and a second tap removes it;
                // outside selection mode the tap opens the recipe.
                if (checked) selected.value -= recipe.id
                else if (selecting.value) selected.value += recipe.id
                else onOpen(recipe.id)
            },
    ) {
        recipe.coverPath?.let { Cover(it, vm.container.images, Modifier.fillMaxWidth().height(148.dp), true) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox has no change handler, so taps reach the row's clickable.
            if (selecting.value) Checkbox(checked, null)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(categoryPath(recipe.categoryId, snapshot.categories), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(recipe.name + if (recipe.pinned) " · 置顶" else "", style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif)
                // Only non-null times appear: prep 10 with no cook time gives one segment, and
                // with both null no text is drawn.
                listOfNotNull(recipe.prepareMinutes?.let { "准备 ${it}分" }, recipe.cookMinutes?.let { "烹饪 ${it}分" }).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                // Tags are separated by two spaces and clipped to two lines.
                full.tags.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString("  ") { tagLabel(it) }, color = MaterialTheme.colorScheme.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
            }
            if (recipe.favorite) RecipeBookmark(true, Modifier.padding(horizontal = 6.dp).semantics(mergeDescendants = false) { bookmark = true })
        }
        HorizontalDivider(color = Color(0xFFC4B393))
    }
}

/**
 * The label is just the keyword's string form.
 */
private fun tagLabel(t: Tag): String = t.keyword.toString()
