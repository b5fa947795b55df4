/*
 * Builds an item key by passing the index and the ingredient at that index to the given key
 * function.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.RecipeIngredient

internal class SecondIngredientKey(
    private val key: (Int, RecipeIngredient) -> Any,
    private val items: List<RecipeIngredient>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
