package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

// Maps a list index to the content type of the item at that position.
class ShoppingListTypeLookup(
    private val contentType: (ShoppingItem) -> Any?,
    private val items: List<ShoppingItem>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; contentType may return null for an item.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
