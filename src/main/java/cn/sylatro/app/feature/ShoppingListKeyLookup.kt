package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

// Maps a list index to the key of the item at that position.
class ShoppingListKeyLookup(
    private val key: (ShoppingItem) -> Any,
    private val items: List<ShoppingItem>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, or items[index] throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
