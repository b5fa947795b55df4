/*
 * Shows a recipe ingredient as its name over an optional dimmed detail line, and the large flag
 * switches both lines to bigger type styles. The detail line comes from amountText and is left out
 * when that text is blank.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.RecipeIngredient

internal class IngredientDetails(
    private val ingredient: RecipeIngredient,
    private val large: Boolean,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                ingredient.name,
                style = if (large) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge,
            )
            val detail = amountText(ingredient)
            if (detail.isNotBlank()) {
                Text(
                    detail,
                    style = if (large) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Amount and unit are joined with no space, blank parts are dropped, and the rest are joined with
 * a space. For example, "2", "g" and "chopped" give "2g chopped", while an empty amount and unit
 * with the note "to taste" give just "to taste".
 */
internal fun amountText(ingredient: RecipeIngredient) = listOf(
    ingredient.amount + ingredient.unit,
    ingredient.amountNote,
).filter { it.isNotBlank() }.joinToString(" ")
