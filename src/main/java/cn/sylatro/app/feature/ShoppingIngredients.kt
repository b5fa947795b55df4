/*
 * Lists a recipe's ingredients as choices keyed by normalized name, preselects the non-seasonings,
 * and maps chosen keys back to ingredients.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.normalizeName

class ShoppingIngredients(private val ingredients: List<RecipeIngredient>) {
    /**
     * When names normalize alike, the first ingredient's display name is kept.
     */
    val options: List<Pair<String, String>> = ingredients
        .distinctBy { normalizeName(it.name) }
        .map { normalizeName(it.name) to it.name }

    val defaults: Set<String> = ingredients
        .filter { !it.isSeasoning }
        .map { normalizeName(it.name) }
        .toSet()

    /**
     * Keeps every ingredient with a chosen key, including duplicates.
     */
    fun selected(names: Set<String>): List<RecipeIngredient> =
        ingredients.filter { normalizeName(it.name) in names }
}
