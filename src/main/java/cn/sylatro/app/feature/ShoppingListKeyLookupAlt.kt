/*
 * Returns the key of the item at an index, using a receiver-style selector.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

class ShoppingListKeyLookupAlt(
    private val key: ShoppingItem.() -> Any,
    private val items: List<ShoppingItem>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = items[index].key()
}
