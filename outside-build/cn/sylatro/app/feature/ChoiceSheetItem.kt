/*
 * Draws one row of a lazy multi-choice list, where the row index picks a key and label pair. Both
 * the row click and the checkbox get handlers built from that key and the shared selected-keys
 * state. The checkbox state is read back through choiceSheetSelection on every recomposition.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class ChoiceSheetItem(
    private val items: List<Pair<String, String>>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (key, label) = items[index]
        // remember(key) keeps the same handler object across recompositions and builds a new one
        // only when a different key lands at this index.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(key) { SelectItemAction(key, selected) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val checked = choiceSheetSelection(selected).contains(key)
            Checkbox(checked = checked, onCheckedChange = remember(key) { ToggleItemAction(key, selected) })
            // weight(1f) gives the label all width left after the checkbox.
            Text(text = label, modifier = Modifier.weight(1f))
        }
    }
}
