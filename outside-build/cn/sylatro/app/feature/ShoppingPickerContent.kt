/*
 * Fills the available space with a constraints-aware box that centers its children, then hands
 * that scope to ShoppingPickerContentBox. All ten pieces of picker state pass through unchanged.
 * The state is owned by the caller, so this layer keeps nothing of its own between compositions.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.sylatro.app.core.database.RecipeFull
import kotlinx.coroutines.Job

internal class ShoppingPickerContent(
    private val close: () -> Unit,
    private val visible: MutableTransitionState<Boolean>,
    private val submission: MutableState<Job?>,
    private val step: Animatable<Float, AnimationVector1D>,
    private val recipes: List<RecipeFull>,
    private val direction: MutableIntState,
    private val back: () -> Unit,
    private val vm: AppViewModel,
    private val recipeIds: MutableState<Set<String>>,
    private val pickingFood: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Alignment.Center is the reason a panel of height h rests at (maxHeight - h) / 2, which
        // the enter slide offset assumes.
        BoxWithConstraints(
            Modifier.fillMaxSize(),
            Alignment.Center,
        ) {
            // A fresh holder is built on each composition. Passing this gives it the constraints
            // scope, so it can read maxHeight and use matchParentSize.
            ShoppingPickerContentBox(
                close = close,
                visible = visible,
                submission = submission,
                step = step,
                recipes = recipes,
                direction = direction,
                back = back,
                vm = vm,
                recipeIds = recipeIds,
                pickingFood = pickingFood,
            )(this)
        }
    }
}
