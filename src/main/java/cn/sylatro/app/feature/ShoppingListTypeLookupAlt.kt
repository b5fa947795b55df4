/*
 * Returns the content type of the item at an index via a receiver-style selector, possibly null.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

class ShoppingListTypeLookupAlt(
    private val contentType: ShoppingItem.() -> Any?,
    private val items: List<ShoppingItem>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = items[index].contentType()
}
