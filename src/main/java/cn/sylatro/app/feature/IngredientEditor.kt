/*
 * Renders one editable ingredient card inside a column. The card has a header showing the 1-based
 * position with reorder and remove buttons, then a name field, amount and unit fields, quick-pick
 * unit buttons and a note field. Every edit copies the ingredient with one property changed and
 * hands the copy to the draft at the same index. The draft holds the state, and this composable
 * only reads it.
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
fun ColumnScope.IngredientEditor(
    ingredient: RecipeIngredient,
    draft: EditorDraft,
    index: Int,
    focusIngredient: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row {
            Text(
                "食材 ${index + 1}",
                modifier = Modifier.weight(1f),
            )
            // Up targets index - 1 and down targets index + 1, and the total ingredient count is
            // passed along with the position.
            ReorderButtons(
                index,
                draft.ingredients.size,
                { draft.moveIngredient(index, index - 1) },
                { draft.moveIngredient(index, index + 1) },
                { draft.removeIngredient(index) },
            )
        }
        // Requests focus when this ingredient is the one marked for focus
        IngredientNameField(ingredient.name, ingredient.id == focusIngredient.value) {
            // Only the name changes, and the copy keeps the same id, so the focus check above
            // still matches this ingredient after the edit.
            draft.updateIngredient(index, ingredient.copy(name = it))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(
                ingredient.amount,
                "数量",
                Modifier.weight(1f),
                true,
            ) {
                draft.updateIngredient(index, ingredient.copy(amount = it))
            }
            Field(
                ingredient.unit,
                "单位（可自定义）",
                Modifier.weight(1f),
            ) {
                draft.updateIngredient(index, ingredient.copy(unit = it))
            }
        }
        // Quick-pick buttons for common units
        Row {
            // Tapping a unit replaces the unit text outright rather than appending to it, using
            // the same update path as typing.
            listOf("克", "毫升", "个", "勺").forEach { unit ->
                TextButton(
                    onClick = { draft.updateIngredient(index, ingredient.copy(unit = unit)) },
                    content = { Text(unit) },
                )
            }
        }
        Field(
            ingredient.amountNote,
            "用量说明，例如适量、少许",
        ) {
            draft.updateIngredient(index, ingredient.copy(amountNote = it))
        }
    }
}
