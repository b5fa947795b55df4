/*
 * Shows a two-step shopping picker inside a bordered card. The first page lists recipes, and the
 * second lists the ingredients of the recipes chosen there. The pickingFood flag picks the page.
 * Confirming recipes stores their ids in recipeIds, sets direction to 1 and flips pickingFood,
 * while the caller-supplied back returns. The step animatable and direction together slide and
 * fade the current page. Confirming ingredients starts vm.addIngredients with close, and the
 * returned Job is kept in submission. Both confirm actions do nothing once visible is targeting
 * false.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.RecipeFull
import kotlinx.coroutines.Job

/**
 * Keeps no state of its own, because every mutable value is passed in, so whatever this panel
 * writes lives with the code that created it.
 */
internal class ShoppingPickerPanel(
    private val availableHeight: Float,
    private val step: Animatable<Float, AnimationVector1D>,
    private val recipes: List<RecipeFull>,
    private val direction: MutableIntState,
    private val back: () -> Unit,
    private val visible: MutableTransitionState<Boolean>,
    private val vm: AppViewModel,
    private val close: () -> Unit,
    private val recipeIds: MutableState<Set<String>>,
    private val pickingFood: MutableState<Boolean>,
    private val submission: MutableState<Job?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Surface(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = (availableHeight * 0.84f).dp)
                .testTag("shoppingPicker"),
            shape = RoundedCornerShape(
                topStart = 5.dp,
                topEnd = 12.dp,
                bottomEnd = 8.dp,
                bottomStart = 5.dp,
            ),
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, Color(0xFFBFA77D)),
        ) {
            val pageModifier = Modifier.graphicsLayer {
                val progress = step.value
                // At progress 0 the page sits 16dp toward direction at alpha 0.65, and at progress
                // 1 it settles at 0 and 1. With progress 0.5 and direction 1, it is 8dp to the
                // right at alpha 0.825.
                translationX = (1f - progress) * direction.intValue * 16.dp.toPx()
                alpha = 0.65f + progress * 0.35f
            }
            // Favorites first, then the remaining recipes.
            val recipeOptions = remember(recipes) {
                recipes.filter { recipe -> recipe.recipe.favorite }.map { recipe -> recipe.recipe.id to recipe.recipe.name } +
                    recipes.filterNot { recipe -> recipe.recipe.favorite }.map { recipe -> recipe.recipe.id to recipe.recipe.name }
            }
            Box(
                modifier = Modifier
                    .journalPaper()
                    .animateContentSize(
                        animationSpec = tween(durationMillis = 180, easing = LinearOutSlowInEasing),
                        alignment = Alignment.Center,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                if (pickingFood.value) {
                    val selectedIds = recipeIds.value
                    // The key includes the selected ids, so a new recipe choice rebuilds the
                    // ingredient set.
                    val ingredients = remember(recipes, selectedIds) {
                        ShoppingIngredients(
                            recipes
                                .filter { recipe -> recipe.recipe.id in recipeIds.value }
                                .flatMap { recipe -> recipe.ingredients }
                        )
                    }
                    PickerPage(
                        title = "选择要买的食材",
                        options = ingredients.options,
                        selected = ingredients.defaults,
                        leadingText = "上一步",
                        onLeading = back,
                        modifier = pageModifier,
                    ) { names ->
                        if (visible.targetState && submission.value?.isActive != true) {
                            // A null job or a finished one passes the isActive check, while a
                            // running submission blocks repeat taps. This keeps the same
                            // ingredients from being added twice.
                            submission.value = vm.addIngredients(ingredients.selected(names), close)
                        }
                    }
                } else {
                    PickerPage(
                        title = "选择菜谱",
                        options = recipeOptions,
                        selected = recipeIds.value,
                        leadingText = "取消",
                        onLeading = close,
                        modifier = pageModifier,
                    ) { ids ->
                        if (visible.targetState) {
                            // Replaces the whole previous selection with the confirmed ids.
                            recipeIds.value = ids
                            // Direction 1 gives a positive starting offset, so the ingredient page
                            // enters from the right.
                            direction.intValue = 1
                            pickingFood.value = true
                        }
                    }
                }
            }
        }
    }
}
