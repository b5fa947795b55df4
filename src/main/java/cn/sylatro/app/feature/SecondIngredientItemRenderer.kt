/*
 * Draws one ingredient of a lazy list as a full-width outlined card. It looks the ingredient up by
 * position and hands it to IngredientEditor, along with the shared draft, the same index and the
 * shared focus state.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.sylatro.app.core.database.RecipeIngredient

internal class SecondIngredientItemRenderer(
    private val items: List<RecipeIngredient>,
    private val draft: EditorDraft,
    private val focusIngredient: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws here, before any card is built.
        val ingredient = items[index]
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            content = { IngredientEditor(ingredient, draft, index, focusIngredient) },
        )
    }
}
