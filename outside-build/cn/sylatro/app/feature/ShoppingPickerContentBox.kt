/*
 * Shows the shopping picker as a centered, animated panel above a full-area layer that takes
 * pointer input. The backdrop box gets a handler built from close and submission. The
 * panel appears and disappears as visible changes, and the constructor state goes unchanged to
 * ShoppingPickerPanel.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import cn.sylatro.app.core.database.RecipeFull
import kotlinx.coroutines.Job

internal class ShoppingPickerContentBox(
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
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        // The dp value caps the panel's height, while the pixel value feeds the slide offset,
        // which is measured in pixels.
        val panelMaxHeight = boxScope.maxHeight
        val panelMaxHeightPx = boxScope.constraints.maxHeight
        // Declared before AnimatedVisibility, so it sits beneath the panel and gets only touches
        // that land outside it; the handler is rebuilt only when close changes.
        Box(
            with(boxScope) {
                Modifier.matchParentSize()
            }.pointerInput(
                Unit,
                remember(close) { ShoppingPickerPointerInput(close, submission) },
            ),
        )
        AnimatedVisibility(
            visibleState = visible,
            enter = slideInVertically(
                animationSpec = tween(
                    durationMillis = 240,
                    easing = LinearOutSlowInEasing,
                )
            ) { fullHeight -> (panelMaxHeightPx + fullHeight) / 2 } + fadeIn(
                animationSpec = tween(durationMillis = 160),
            ),
            exit = fadeOut(
                animationSpec = tween(durationMillis = 110),
            ) + slideOutVertically(
                animationSpec = tween(durationMillis = 130),
            ) { fullHeight -> fullHeight / 8 },
        ) {
            ShoppingPickerPanel(panelMaxHeight, step, recipes, direction, back, visible, vm, close, recipeIds, pickingFood, submission)
        }
    }
}
