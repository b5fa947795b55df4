/*
 * Returns a null content type for each ingredient index, after reading that ingredient from the
 * list.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.RecipeIngredient

internal class IngredientContentType(
    private val items: List<RecipeIngredient>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here, so null is returned only for valid indexes.
        items[index]
        return null
    }
}
