/*
 * A zero-argument callback that forwards its captured item, with the name, note and editing states
 * it shares, to editShoppingItem.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.MutableState
import cn.sylatro.app.core.database.ShoppingItem

internal class EditShoppingAction(
    private val item: ShoppingItem,
    private val name: MutableState<String>,
    private val note: MutableState<String>,
    private val editing: MutableState<ShoppingItem?>,
) : (() -> Unit) {
    override fun invoke() = editShoppingItem(name, note, editing, item)
}
