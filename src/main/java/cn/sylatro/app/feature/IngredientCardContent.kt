/*
 * Renders an editable card for one seasoning entry of an editor draft and writes every edit
 * straight back into draft.seasonings at the given index. Each edit replaces the list element with
 * a copy of the captured ingredient that has one field changed, so the list holds the state, not
 * the card. The reorder actions move an entry by removing it and inserting it again.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.sylatro.app.core.database.RecipeIngredient

@Composable
internal fun ColumnScope.IngredientCardContent(
    ingredient: RecipeIngredient,
    draft: EditorDraft,
    index: Int,
    focusIngredient: MutableState<String?>
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            Text("调料 ${index + 1}", Modifier.weight(1f))
            ReorderButtons(
                index,
                draft.seasonings.size,
                {
                    // The guard stops the first entry from moving up; for example, index 2 is
                    // removed and inserted at 1, so it swaps with its neighbour.
                    if (index > 0) {
                        val item = draft.seasonings.removeAt(index)
                        draft.seasonings.add(index - 1, item)
                    }
                },
                {
                    // The lastIndex guard stops the last entry from moving down; after removeAt,
                    // add(index + 1) places the entry after its former successor.
                    if (index < draft.seasonings.lastIndex) {
                        val item = draft.seasonings.removeAt(index)
                        draft.seasonings.add(index + 1, item)
                    }
                },
                { draft.seasonings.removeAt(index) }
            )
        }
        // The field shows focus when this ingredient's id equals focusIngredient's current value.
        IngredientNameField(
            ingredient.name,
            ingredient.id == focusIngredient.value,
            label = "调料名称",
            onChange = { draft.seasonings[index] = ingredient.copy(name = it) }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(ingredient.amount, "数量", Modifier.weight(1f), true, onChange = { draft.seasonings[index] = ingredient.copy(amount = it) })
            Field(ingredient.unit, "单位（可自定义）", Modifier.weight(1f), onChange = { draft.seasonings[index] = ingredient.copy(unit = it) })
        }
        // Quick picks for common units
        Row {
            // Each quick pick overwrites unit with its fixed text and replaces anything typed in
            // the unit field.
            listOf("克", "毫升", "个", "勺").forEach { unit ->
                TextButton(onClick = { draft.seasonings[index] = ingredient.copy(unit = unit) }) { Text(unit) }
            }
        }
        Field(ingredient.amountNote, "用量说明，例如适量、少许", onChange = { draft.seasonings[index] = ingredient.copy(amountNote = it) })
    }
}
