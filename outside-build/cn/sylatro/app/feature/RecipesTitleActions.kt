/*
 * Renders the recipe list's title-bar actions: a sort button with a dropdown of every RecipeSort
 * entry, and a multi-select toggle. The menu's visibility, the selecting flag and the selection
 * live in MutableState objects passed in by the caller, so its screen reacts to changes made here.
 * The view model receives sort choices, and the current sort is read back from the sort State.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.RecipeSort

// Recipes 标题栏动作：排序菜单与多选开关。
internal class RecipesTitleActions(
    private val selecting: MutableState<Boolean>,
    private val sortMenu: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val sort: State<Pair<RecipeSort, Boolean>>,
    private val selected: MutableState<Set<String>>,
) {
    /**
     * As a RowScope extension, this can only be called from within a Row's content.
     */
    @Composable
    fun RowScope.Content() {
            Box {
                TextButton({ sortMenu.value = true }) { Icon(Icons.AutoMirrored.Outlined.Sort, "排序", Modifier.size(18.dp)) }
                // The button opens the menu by setting the shared flag, and dismissing the menu
                // clears it.
                DropdownMenu(sortMenu.value, { sortMenu.value = false }) {
                    // Clicking the active entry flips its direction. Clicking any other entry
                    // starts ascending, except NEWEST, which starts descending. For example, with
                    // (NEWEST, false) active, clicking NEWEST or any other entry sends true. Only
                    // the active entry's label shows ↑ or ↓.
                    RecipeSort.entries.forEach { s ->
                        DropdownMenuItem(
                            text = { val (cur, asc) = sort.value; Text("排序：${sortLabel(s)}${if (cur == s) if (asc) " ↑" else " ↓" else ""}") },
                            onClick = { val (cur, asc) = sort.value; val nextAsc = if (cur == s) !asc else s != RecipeSort.NEWEST; vm.setRecipeSort(s, nextAsc); sortMenu.value = false },
                        )
                    }
                }
            }
            // 切换多选模式时清空已选集合
            val onToggle = remember(selecting) {
                { selecting.value = !selecting.value; selected.value = emptySet(); Unit }}
            // The toggle lambda is remembered and keyed on the selecting state object, so
            // recompositions reuse it. The test tag lets UI tests find this button.
            IconButton(onToggle, Modifier.testTag("multiSelect")) {
                // The icon and description follow the current mode. While selecting, it shows a
                // checked circle.
                Icon(if (selecting.value) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked, if (selecting.value) "取消多选" else "多选")
            }
    }
}
