/*
 * Assigns new order values to the recipes that filterRecipes lists from the non-deleted ones,
 * placing the ids from visibleIds in their given sequence within each pinned group while unlisted
 * recipes keep their slots.
 */
package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.filterRecipes

internal suspend fun LocalRepository.reorderRecipesInTransaction(visibleIds: List<String>) {
    val all = dao.recipes()
        val visibleFull = filterRecipes(
            AppSnapshot(recipes = all.filter { it.recipe.deletedAt == null }),
            query = "",
            mode = "全部",
            categoryId = null
        )
        val visibleSet = visibleFull.map { it.recipe.id }.toSet()
        // Unknown and repeated ids are dropped, so each queue holds exactly as many ids as its
        // group has reordered slots.
        val incoming = visibleIds.filter { it in visibleSet }.distinct()
        val incomingSet = incoming.toSet()
        val byPinned = visibleFull.groupBy { it.recipe.pinned }
        val orderQueues = byPinned.mapValues { (_, grouped) ->
            val ids = grouped.map { it.recipe.id }.toSet()
            ArrayDeque(incoming.filter { it in ids })
        }
        var mergedOrder = 0
        // Reordered recipes take the next id from their pinned group's queue; others keep their place.
        visibleFull.forEach { recipe ->
            val targetId = if (recipe.recipe.id in incomingSet) {
                // E.g. with visible A, B, C all unpinned and visibleIds C, A, A's slot gets C, B
                // stays, and C's slot gets A.
                orderQueues.getValue(recipe.recipe.pinned).removeFirst()
            } else {
                recipe.recipe.id
            }
            dao.setRecipeOrder(targetId, mergedOrder++)
        }
    }
