/*
 * Merges names into the shopping list by normalized name: new names become items placed after the
 * highest sort order, existing items are marked unbought, and source recipe names are merged
 * without blanks or duplicates.
 */
package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.normalizeName
import kotlin.jvm.internal.Ref

internal suspend fun LocalRepository.addNamesInTransaction(
    names: List<String>,
    restored: Ref.IntRef,
    sources: Map<String, List<String>>
) {
        val current = dao.shopping().associateBy { it.normalizedName }.toMutableMap()
        // With no items, order starts at 0; a highest sortOrder of 4 gives 5.
        var order = (current.values.maxOfOrNull { it.sortOrder } ?: -1) + 1
        names.filter { it.isNotBlank() }.forEach { name ->
            val key = normalizeName(name)
            val old = current[key]
            val item = if (old == null) {
                ShoppingItem(name = name.trim(), sortOrder = order++)
            } else {
                // Counts items moved from bought back to unbought.
                if (old.bought) restored.element += 1
                old.copy(bought = false, updatedAt = System.currentTimeMillis())
            }
            val updated = item.copy(
                sourceRecipeNames = (item.sourceRecipeNames + sources[key].orEmpty())
                    .filter { it.isNotBlank() }
                    .distinct()
            )
            dao.putShopping(updated)
            // Later duplicates of this name then update this item rather than adding another.
            current[key] = updated
        }
    }
