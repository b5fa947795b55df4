package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.sylatro.app.core.database.ShoppingItem

/**
 * Same row content as ShoppingListItemContent, from another version of the shopping list.
 */
class ShoppingListItemContentAlt(
    private val items: List<ShoppingItem>,
    private val vm: AppViewModel,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; every callback captures this item, not the index.
        val item = items[index]
        // onEdit turns a null note into an empty string for the editor.
        ShoppingRow(
            item = item,
            onCheckedChange = { vm.toggleShoppingItem(item) },
            // Loads the item into the edit fields and opens the editor.
            onEdit = {
                nameState.value = item.name
                noteState.value = item.note.orEmpty()
                editingState.value = true
            },
            onDelete = { vm.deleteShoppingItem(item) },
        )
    }
}
