/*
 * Draws one recipe step of a lazy list as a full-width outlined card. It looks the step up by
 * position and hands it to StepCardContent, along with the shared draft, the same index and the
 * shared timingStep state.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.sylatro.app.core.database.RecipeStep

internal class StepItemRenderer(
    private val items: List<RecipeStep>,
    private val draft: EditorDraft,
    private val timingStep: MutableState<RecipeStep?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws here, before any card is built.
        val step = items[index]
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            content = { StepCardContent(step, draft, index, timingStep) },
        )
    }
}
