/*
 * Shows the shopping list as two sections, pending and bought, with counts, an undo button, a
 * clear-all confirmation and a picker that collects recipe ingredients. All edits go through one
 * dialog that is driven by three MutableState holders: the item being edited, the name and the
 * note. editShoppingItem fills these holders and the row actions receive them. Saving, toggling,
 * deleting, undoing and clearing are passed to the view model or to action objects, so the list on
 * screen is always rebuilt from the snapshot that is passed in. The bought section can be
 * collapsed, and that choice is kept with rememberSaveable.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.ShoppingItem

@Composable
fun ShoppingScreen(
    vm: AppViewModel,
    snapshot: AppSnapshot,
) {
    // These are kept as MutableState objects rather than only as delegated vars, so the same
    // holders can be handed to editShoppingItem and to the row action objects, while the delegated
    // vars below read and write them in this composable.
    val editingState = remember { mutableStateOf<ShoppingItem?>(null) }
    val nameState = remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf("") }
    var editing by editingState
    var name by nameState
    var note by noteState

    // 选菜谱配菜：选中菜谱的食材暂存在 ingredients，交给 RecipeShoppingSheet 处理
    var showRecipePicker by remember { mutableStateOf(false) }
    var ingredients by remember { mutableStateOf<List<RecipeIngredient>?>(null) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // Only this flag uses rememberSaveable, so the collapsed state outlives recreation; the dialog
    // and sheet flags use plain remember and reset to closed.
    var showBought by rememberSaveable { mutableStateOf(true) }

    Column(Modifier.fillMaxSize()) {
        PageTitle("购物清单") {
            StickerAction(
                "添加食材",
                {
                    // A new item goes after the current largest sortOrder: with orders 0 and 3 it
                    // gets 4, and with an empty list the -1 fallback gives 0.
                    val maxOrder = snapshot.shopping.maxOfOrNull { it.sortOrder } ?: -1
                    // The blank name is what makes the dialog use the add title and autofocus the
                    // name field.
                    editShoppingItem(
                        nameState,
                        noteState,
                        editingState,
                        ShoppingItem(
                            name = "",
                            sortOrder = maxOrder + 1,
                        ),
                    )
                },
                Modifier.testTag("addShopping"),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both counts are worked out again on every recomposition from the snapshot, so they
            // follow any change to it.
            val pending = snapshot.shopping.count { !it.bought }
            val bought = snapshot.shopping.count { it.bought }
            Text(
                "待买 $pending 项 · 已买 $bought 项",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The undo button appears only while the view model is holding a deleted item.
            if (vm.deletedShoppingItem != null) {
                TextButton(vm::undoShoppingDelete, Modifier.testTag("undoShoppingDelete")) { Text("撤销") }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MarketPrintAction(
                onClick = { showRecipePicker = true },
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = { showClearConfirm = true },
                enabled = snapshot.shopping.isNotEmpty(),
            ) { Text("清空") }
        }

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (snapshot.shopping.isEmpty()) {
                item {}
            }
            item {
                Text(
                    "待买 ${snapshot.shopping.count { !it.bought }} 项",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Keys are item ids, and both sections use them in one LazyColumn, so ids must be
            // unique; the bought filter and the not-bought filter split the list with no overlap,
            // so no item shows up twice.
            items(snapshot.shopping.filter { !it.bought }, key = { it.id }) { item ->
                ShoppingRow(
                    item = item,
                    onToggle = MarkBoughtAction(vm, item),
                    onRowClick = EditShoppingAction(item, nameState, noteState, editingState),
                    onDelete = DeleteShoppingAction(vm, item),
                )
            }
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .border(1.dp, Color(0xFFE7DDD5), RoundedCornerShape(8.dp))
                        .padding(10.dp)
                        .clickable(onClickLabel = if (showBought) "收起已买物品" else "展开已买物品") {
                            showBought = !showBought
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "已买 ${snapshot.shopping.count { it.bought }} 项",
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        if (showBought) "收起" else "展开",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // When collapsed, the bought rows are left out of the list entirely rather than
            // hidden, and the header still shows their count.
            if (showBought) {
                items(snapshot.shopping.filter { it.bought }, key = { it.id }) { item ->
                    ShoppingRow(
                        item = item,
                        onToggle = UnmarkBoughtAction(vm, item),
                        onRowClick = EditBoughtShoppingAction(item, nameState, noteState, editingState),
                        onDelete = DeleteBoughtShoppingAction(vm, item),
                    )
                }
            }
        }
    }
    // The delegated var is copied into a local val so it can be smart-cast to non-null inside the
    // dialog lambdas.
    val edit = editing
    if (edit != null) {
        // Dismissing only clears editing; the name and note holders keep their old text until
        // editShoppingItem overwrites them on the next open.
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton({
                    // The save action is built from the current item and both text holders, then
                    // invoked at once inside vm.run, and the first lambda passed to vm.run sets
                    // editing back to null.
                    vm.run({ editing = null }) {
                        SaveShoppingItem(vm, edit, nameState, noteState)()
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton({ editing = null }) { Text("取消") } },
            title = { Text(if (edit.name.isBlank()) "添加食材" else "编辑食材") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    IngredientNameField(
                        value = name,
                        autofocus = edit.name.isBlank(),
                        onChange = { name = it },
                    )
                    Field(note, "采购备注（可选）", single = false, onChange = { note = it })
                }
            },
        )
    }
    if (showClearConfirm) {
        Confirm(
            "清空购物清单",
            "删除全部待买和已买食材及采购备注？",
            { showClearConfirm = false },
            {
                // The dialog flag is cleared before the clear call, so the confirmation closes
                // whatever the view model then does.
                showClearConfirm = false
                vm.clearShopping(false)
            },
        )
    }
    if (showRecipePicker) {
        // 收藏的菜谱排在前面
        val pickOptions = snapshot.recipes.sortedByDescending { it.recipe.favorite }.map { it.recipe.id to it.recipe.name }
        ChoiceSheet("选择菜谱", pickOptions, emptySet(), { showRecipePicker = false }) { ids ->
            ingredients = snapshot.recipes.filter { it.recipe.id in ids }.flatMap { it.ingredients }
            showRecipePicker = false
        }
    }
    // A local copy is taken for the smart cast; both dismiss and done set the list back to null,
    // which closes the sheet.
    val pendingIngredients = ingredients
    if (pendingIngredients != null) {
        RecipeShoppingSheet(
            vm = vm,
            ingredients = pendingIngredients,
            onDismiss = { ingredients = null },
            onDone = { ingredients = null },
        )
    }
}

// 用条目内容填充输入框并打开编辑对话框
internal fun editShoppingItem(
    name: MutableState<String>,
    note: MutableState<String>,
    editing: MutableState<ShoppingItem?>,
    item: ShoppingItem,
) {
    // The text fields are filled from the item before editing is set, and a non-null editing value
    // is what makes the dialog appear.
    name.value = item.name
    note.value = item.note
    editing.value = item
}

/**
 * Draws one shopping entry: a checkbox, a text column that can be tapped and a delete button, with
 * a divider below. The checked state comes only from item.bought and the row keeps no state of its
 * own, so it shows a change only after the caller passes in an updated item.
 */
@Composable
private fun ShoppingRow(
    item: ShoppingItem,
    onToggle: () -> Unit,
    onRowClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // 采购备注显示在食材名下方，已买状态另用文字标出；点整行通过 onRowClick 打开编辑。
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new checked value from the Checkbox is ignored, and onToggle decides what
            // happens.
            Checkbox(item.bought, { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = journalLeaf))
            // Only this text column is clickable, so taps on the checkbox or the delete icon never
            // open the editor.
            Column(
                Modifier
                    .weight(1f)
                    .clickable(onClick = onRowClick)
                    .padding(vertical = 10.dp),
            ) {
                // Bought names are muted and struck through, and pending names use the normal
                // surface colour.
                Text(
                    item.name,
                    color = if (item.bought) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontFamily = FontFamily.Serif,
                    textDecoration = if (item.bought) TextDecoration.LineThrough else null,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Source recipes are listed only when there are any, joined with the Chinese
                // enumeration comma.
                if (item.sourceRecipeNames.isNotEmpty()) {
                    Text(
                        "来自：${item.sourceRecipeNames.joinToString("、")}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (item.note.isNotBlank()) {
                    Text(
                        item.note,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (item.bought) {
                    Text(
                        "已买",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            IconButton(onDelete) {
                // Putting the item name into the content description lets each delete button be
                // told apart by screen readers.
                Icon(Icons.Outlined.Delete, "删除${item.name}", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        HorizontalDivider(color = Color(0xFFC7B99C))
    }
}
