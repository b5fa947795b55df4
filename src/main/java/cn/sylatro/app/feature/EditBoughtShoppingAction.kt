/*
 * A zero-argument callback that, when invoked, hands the captured item and the shared name, note
 * and editing states to editShoppingItem.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.MutableState
import cn.sylatro.app.core.database.ShoppingItem

internal class EditBoughtShoppingAction(
    private val item: ShoppingItem,
    private val name: MutableState<String>,
    private val note: MutableState<String>,
    private val editing: MutableState<ShoppingItem?>,
) : (() -> Unit) {
    override fun invoke() = editShoppingItem(name, note, editing, item)
}
