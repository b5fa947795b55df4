/*
 * Shared Compose pieces for the recipe screens: page headers, section titles, text fields, empty
 * states, ingredient chips, cover images, a confirm dialog and bottom sheets for picking a
 * category or several choices. Most of them hold no state and report edits through callbacks. Only
 * the cover loader, the ingredient field's focus and ChoiceSheet's working selection keep local
 * state. RecipeShoppingSheet chains the pieces: ShoppingIngredients turns a recipe's ingredients
 * into option pairs and defaults, ChoiceSheet lets the user adjust them, and the chosen keys go
 * back through ShoppingIngredients to AppViewModel.addIngredients.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.categoryPath
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.files.ImageStore

@Composable
fun PageTitle(
    title: String,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is drawn only when onBack is non-null, and it sits before the title.
        if (onBack != null) TextButton(onBack) { Text("返回") }
        // weight(1f) gives the title all the width left over after the back button and the trailing
        // content, so the trailing slot ends up at the right edge.
        Text(
            title,
            Modifier.weight(1f).padding(4.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        trailing()
    }
    // The divider and spacer are emitted at the caller's level, not inside the Row, so they stack
    // below the header only when the caller lays out its children vertically.
    HorizontalDivider(
        Modifier.padding(horizontal = 14.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = .46f),
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
fun Section(title: String) {
    Text(title, Modifier.padding(top = 14.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
}

/**
 * The caller's modifier is applied before fillMaxWidth. The decimal flag only picks the keyboard
 * type and does not filter input, so onChange can still receive any text.
 */
@Composable
fun Field(value: String, label: String, modifier: Modifier = Modifier, decimal: Boolean = false, single: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = single,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text,
        ),
    )
}

@Composable
fun EmptyState(title: String, detail: String) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🍲", style = MaterialTheme.typography.displayMedium)
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun IngredientNameField(
    value: String,
    autofocus: Boolean,
    modifier: Modifier = Modifier,
    label: String = "食材名称",
    onChange: (String) -> Unit,
) {
    // The requester is remembered so the same instance stays attached to the field across
    // recompositions.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    Field(value, label, modifier.focusRequester(focus), onChange = onChange)
    // The effect is keyed on autofocus, so it runs on first composition and again whenever the
    // flag changes. It acts only when the flag is true, and switching the flag to false never
    // clears focus. If no keyboard controller is available, only the focus moves.
    LaunchedEffect(autofocus) {
        if (autofocus) {
            focus.requestFocus()
            keyboard?.show()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IngredientFlow(ingredients: List<RecipeIngredient>, large: Boolean = false) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each time this recomposes it sorts a copy by sortOrder, so the order of the incoming
        // list is ignored.
        ingredients.sortedBy { it.sortOrder }.forEach { ingredient ->
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                IngredientDetails(ingredient, large)()
            }
        }
    }
}

@Composable
fun Cover(path: String?, images: ImageStore, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Keyed on images and path, so the failure flag resets to false whenever the cover source
    // changes.
    var failed by remember(images, path) { mutableStateOf(false) }
    // key restarts produceState when the path or the store changes; without it the state would
    // keep the first path's result and never reload. The initial value comes from the cache, so a
    // cached preview appears on the first frame and no load runs. loadPreview is called only on a
    // cache miss with a non-null path.
    val bitmap = key(images, path) {
        produceState(path?.let(images::cachedPreview)) {
            if (value == null && path != null) {
                value = images.loadPreview(path)
                // failed becomes true only when loadPreview returns null; a cache hit never sets
                // it.
                failed = value == null
            }
        }
    }.value
    // The conversion is remembered per bitmap, so it is not repeated on every recomposition.
    val image = remember(bitmap) { bitmap?.asImageBitmap() }

    if (compact) {
        // Compact covers show nothing when there is no path or loading failed.
        if (path != null && !failed) {
            // While a load is still pending (path set, not failed, image null), this bordered box
            // is shown empty.
            Box(
                modifier = modifier
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                    .padding(5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                image?.let { Image(it, "菜谱封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
        }
    } else {
        // The rounded box is always drawn. The emoji shows when there is no path, while loading,
        // or after a failed load.
        Box(
            modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            image?.let { Image(it, "菜谱封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Text("🍲", style = MaterialTheme.typography.headlineLarge)
        }
    }
}

@Composable
fun Confirm(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Both the Cancel button and back or outside taps call onDismiss. Neither callback hides the
    // dialog, which stays up until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CategorySheet(
    categories: List<Category>,
    selected: String?,
    onDismiss: () -> Unit,
    onNew: (() -> Unit)? = null,
    onSelect: (String?) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 500.dp).padding(bottom = 24.dp)) {
            // The all-categories row always comes first, then the new-category row only when onNew
            // is given, then the categories sorted by sortOrder.
            item { CategoryAllItem(onSelect, selected) }
            onNew?.let { create -> item { CategoryNewItem(create) } }
            val sortedCategories = categories.sortedBy { it.sortOrder }
            // Rows are keyed by category id, so they keep their identity when the order changes.
            // LazyColumn requires these keys to be unique.
            items(sortedCategories.size, key = { sortedCategories[it].id }) { index ->
                CategoryItem(sortedCategories, index, selected, onSelect)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ChoiceSheet(title: String, choices: List<Pair<String, String>>, initial: Set<String>, onDismiss: () -> Unit, onDone: (Set<String>) -> Unit) {
    // Not keyed on initial, so the working selection is seeded only on first composition and later
    // changes to initial are ignored. Dismissing the sheet discards edits; only Done reports them,
    // and it does not close the sheet itself.
    val selected = remember { mutableStateOf(initial) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Section(title)
            // The hint is shown in addition to the list, not instead of it, and the Done button
            // still renders. With no choices, Done returns initial unchanged.
            if (choices.isEmpty()) Text("暂无可选项目，请先添加。")
            // weight(1f, fill = false) with a 430dp cap lets the list shrink to its content but
            // stop growing, which keeps the Done button on screen.
            LazyColumn(Modifier.weight(1f, fill = false).heightIn(max = 430.dp)) {
                // Each row is keyed by the pair's first value, so those values must be unique.
                items(choices.size, key = { choices[it].first }) { index ->
                    PickerItemContent(this, index, choices, selected)
                }
            }
            Button(onClick = { onDone(selected.value) }, modifier = Modifier.fillMaxWidth()) { Text("完成") }
        }
    }
}

@Composable
fun RecipeShoppingSheet(vm: AppViewModel, ingredients: List<RecipeIngredient>, onDismiss: () -> Unit, onDone: () -> Unit) {
    // The options are rebuilt only when a different ingredients list arrives.
    val options = remember(ingredients) { ShoppingIngredients(ingredients) }
    // The selected keys are mapped back through options.selected and handed to the view model
    // together with the onDone callback. onDismiss is not called on Done.
    ChoiceSheet("选择要买的食材", options.options, options.defaults, onDismiss = onDismiss) { selected ->
        vm.addIngredients(options.selected(selected), onDone)
    }
}

@Composable
private fun CategoryAllItem(onSelect: (String?) -> Unit, selected: String?) {
    CategoryRow("全部分类", selected == null) { onSelect(null) }
}

@Composable
private fun CategoryNewItem(onNew: () -> Unit) {
    TextButton(onNew, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("＋ 新建分类") }
}

// Each category shows its whole path, so a child reads apart from a same-named one elsewhere.
@Composable
private fun CategoryItem(categories: List<Category>, index: Int, selected: String?, onSelect: (String?) -> Unit) {
    val category = categories[index]
    CategoryRow(categoryPath(category.id, categories), category.id == selected) { onSelect(category.id) }
}

@Composable
private fun CategoryRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Mark(selected)
    }
}
