/*
 * A two-step dialog lets the user pick recipes, then pick products from the ingredients of every
 * passed recipe, and passes both choices to the view model's createShoppingList. ShoppingPicker
 * holds the page flag, the saved recipe selection and a MutableTransitionState that tracks whether
 * the dialog should be open. PickerPage is a checklist that keeps its own ticked ids and reports
 * them when confirmed. Closing only sets the transition target to false, and dismiss is called
 * later by an effect once that state is idle with a false target.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.sylatro.app.R
import cn.sylatro.app.core.database.RecipeFull
import kotlinx.coroutines.Job

/**
 * Lets rememberSaveable store a Set<String> as a list and rebuild it as a set on restore, so
 * duplicate entries collapse.
 */
private val selectionSaver =
    listSaver<Set<String>, String>(save = { it.toList() }, restore = { values -> values.toSet() })

@Composable
fun ShoppingPicker(
    vm: AppViewModel,
    recipes: List<RecipeFull>,
    dismiss: () -> Unit
) {
    // Starts empty and survives configuration changes through selectionSaver.
    var selectedRecipes by rememberSaveable(stateSaver = selectionSaver) { mutableStateOf(setOf<String>()) }
    var chooseProducts by rememberSaveable { mutableStateOf(false) }
    // Created with a false current state and a true target, so it is not idle at first; once close
    // sets the target back to false, current and target match and isIdle becomes true.
    val dialogVisibility = remember { MutableTransitionState(false).apply { targetState = true } }
    // Only flips the target state; dismiss itself is reached through the effect that watches the
    // transition state.
    val close = remember(dialogVisibility) { { dialogVisibility.targetState = false } }
    // Holds the job returned by createShoppingList; while it is active, requestClose ignores close
    // requests.
    var submission by remember { mutableStateOf<Job?>(null) }
    // Stays 0 until a page change: -1 when going back to the recipe page, 1 when products are
    // confirmed; any nonzero value makes the next title Animatable start at 0.
    var direction by remember { mutableIntStateOf(0) }
    // Leave the product page first; only close the dialog from the recipe page
    val requestClose = remember(dialogVisibility, chooseProducts, close) {
        {
            // Ignores the request if a close is already under way (target false) or the
            // shopping-list job is still running.
            if (dialogVisibility.targetState && submission?.isActive != true) {
                if (chooseProducts) {
                    direction = -1
                    chooseProducts = false
                } else {
                    close()
                }
            }
        }
    }

    // Keyed on both values so the effect runs again whenever either changes, and dismiss fires
    // only after the target is false and the state has settled.
    LaunchedEffect(dialogVisibility.isIdle, dialogVisibility.targetState) {
        if (dialogVisibility.isIdle && !dialogVisibility.targetState) {
            dismiss()
        }
    }

    // Keyed on chooseProducts, so a new Animatable is made on every page switch; on the first
    // switch direction is still 0, so it starts at 1 and never animates.
    val titleOpacity = remember(chooseProducts) { Animatable(if (direction == 0) 1f else 0f) }
    // Runs once per Animatable instance and animates only when it started below 1.
    LaunchedEffect(titleOpacity) {
        if (titleOpacity.value < 1f) {
            titleOpacity.animateTo(1f, tween(165, easing = LinearOutSlowInEasing))
        }
    }
    // Turning off the platform default width means the dialog's width is not limited by the
    // platform's standard dialog width.
    val dialogProperties = DialogProperties(
        usePlatformDefaultWidth = false
    )
    // Both the Dialog and the inner AlertDialog send dismiss requests to requestClose, so on the
    // product page back or an outside tap returns to the recipe page instead of closing.
    Dialog(onDismissRequest = requestClose, properties = dialogProperties) {
        // Keeps ingredients whose product name is not blank and keys them by product id, so a
        // product shared by two recipes appears once (the last name seen for that id wins); the
        // pairs are then sorted by name.
        val labels = recipes.flatMap { entry -> entry.ingredients }
            .filter { ingredient -> ingredient.product.name.isNotBlank() }
            .associate { ingredient -> ingredient.product.id to ingredient.product.name }
            .map { (id, name) -> id to name }
            .sortedBy { (_, name) -> name }
        AlertDialog(
            onDismissRequest = requestClose,
            properties = dialogProperties,
            title = {
                if (!chooseProducts || titleOpacity.value < 1f) {
                    // On the product page the alpha is titleOpacity, otherwise 1 minus it; at
                    // titleOpacity 0.25 the recipe page shows it at 0.75.
                    Text(
                        text = stringResource(R.string.select_recipes),
                        color = journalInk,
                        fontFamily = FontFamily.Serif,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.graphicsLayer { alpha = if (chooseProducts) titleOpacity.value else 1f - titleOpacity.value }
                    )
                }
            },
            text = {
                AnimatedContent(
                    targetState = chooseProducts,
                    transitionSpec = {
                        if (targetState) {
                            (slideInVertically { height -> -height / 3 } + fadeIn())
                                .togetherWith(slideOutVertically { height -> height / 3 } + fadeOut())
                        } else {
                            (slideInVertically { height -> height / 3 } + fadeIn())
                                .togetherWith(slideOutVertically { height -> -height / 3 } + fadeOut())
                        }.apply {
                            // Puts the incoming product page above the outgoing one when moving
                            // forward, and at the bottom when going back.
                            targetContentZIndex = if (targetState) 1f else 0f
                        }
                    },
                    contentKey = { it },
                    label = "pickerPage"
                ) { products ->
                    if (!products) {
                        // Back calls close directly, bypassing requestClose and its checks;
                        // confirm stores the ticked recipe ids and switches to the product page.
                        PickerPage(
                            title = stringResource(R.string.select_recipes),
                            options = recipes.map { recipe -> recipe.recipe.id to recipe.recipe.title },
                            selected = selectedRecipes,
                            backLabel = stringResource(R.string.cancel),
                            onBack = close,
                            modifier = Modifier,
                            onConfirm = {
                                selectedRecipes = it.toSet()
                                chooseProducts = true
                            }
                        )
                    } else {
                        // Starts with no product ticked. On confirm, every saved recipe id must
                        // still exist in recipes, because first throws otherwise, and the dialog
                        // closes only when createShoppingList invokes the trailing callback.
                        PickerPage(
                            title = stringResource(R.string.select_products),
                            options = labels,
                            selected = emptySet(),
                            backLabel = stringResource(R.string.back),
                            onBack = {
                                direction = -1
                                chooseProducts = false
                            },
                            modifier = Modifier,
                            onConfirm = { ids ->
                                direction = 1
                                submission = vm.createShoppingList(
                                    selectedRecipes.map { id -> recipes.first { recipe -> recipe.recipe.id == id } },
                                    ids
                                ) { close() }
                            }
                        )
                    }
                }
            },
            confirmButton = {}
        )
    }
}

@Composable
private fun PickerPage(
    title: String,
    options: List<Pair<String, String>>,
    selected: Set<String>,
    backLabel: String,
    onBack: () -> Unit,
    modifier: Modifier,
    onConfirm: (Set<String>) -> Unit
) {
    // Seeded from selected only on first composition; later changes to the selected argument do
    // not reset the ticks.
    var selectedIds by rememberSaveable(stateSaver = selectionSaver) { mutableStateOf(selected) }
    Column(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            color = journalInk,
            fontFamily = FontFamily.Serif,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = Color(0xFFC7B99C))
        // Shown above the list only when there are no options; the list below then renders
        // nothing.
        if (options.isEmpty()) {
            Text(
                "\u6682\u65e0\u53ef\u9009\u9879\u76ee",
                modifier = Modifier.padding(vertical = 18.dp)
            )
        }
        // A weight with fill = false lets the list shrink to its content while still leaving room
        // for the button row below.
        LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
            items(
                items = options,
                key = { it.first }
            ) { (id, label) ->
                PickerOption(
                    label,
                    id in selectedIds
                ) {
                    // Toggles the tapped id in or out of the set; items are keyed by id, so each
                    // row keeps its identity when options change.
                    selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onBack) { Text(backLabel) }
            // Disabled while nothing is ticked, so onConfirm never receives an empty set.
            Button(
                onClick = { onConfirm(selectedIds) },
                enabled = selectedIds.isNotEmpty(),
                shape = RoundedCornerShape(5.dp)
            ) { Text(stringResource(R.string.done)) }
        }
    }
}
