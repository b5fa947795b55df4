/*
 * Draws one row of a lazy picker list, with a checkbox and a label for the item at the given
 * index. That item must be a pair of id and display name. The checked state is read from the
 * shared chosen set. Tapping anywhere on the row toggles the id through a remembered
 * PickerItemToggle.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun PickerItemContent(scope: LazyItemScope, index: Int, items: List<Any?>, chosen: MutableState<Set<String>>) {
    @Suppress("UNCHECKED_CAST")
    val pair = items[index] as Pair<String, String>
    val (id, name) = pair
    val checked = chosen.value.contains(id)
    // Keyed on chosen and id, so the callback is rebuilt only when either changes.
    val onToggle = remember(chosen, id) { PickerItemToggle(id, chosen) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            // Whole row is the tap target.
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onToggle),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = null, // No independent click handler; handled by the row toggleable so the row stays one tap target.
            colors = CheckboxDefaults.colors(checkedColor = journalLeaf)
        )
        // Horizontal padding separates the name from the checkbox.
        Text(text = name, modifier = Modifier.padding(horizontal = 12.dp))
    }
}
