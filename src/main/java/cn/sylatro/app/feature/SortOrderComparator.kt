/*
 * Orders recipe ingredients by ascending sortOrder, and compareValues would place null values
 * first.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.RecipeIngredient

private class SortOrderComparator : Comparator<RecipeIngredient> {
    override fun compare(left: RecipeIngredient, right: RecipeIngredient) = compareValues(left.sortOrder, right.sortOrder)
}
