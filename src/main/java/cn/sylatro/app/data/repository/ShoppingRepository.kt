/*
 * Contract for shopping list writes: adding by name with optional sources, saving an item, or
 * deleting one by id.
 */
package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.ShoppingItem

interface ShoppingRepository {
    suspend fun addNames(names: List<String>, sources: Map<String, List<String>> = emptyMap()): Int

    suspend fun saveItem(item: ShoppingItem)

    suspend fun deleteItem(id: String)
}
