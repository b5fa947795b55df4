package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.ActiveTimer
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag

/**
 * Recipes with deletedAt set go only to trash, most recently deleted first; the rest form
 * recipes.
 */
internal fun buildSnapshot(
    recipeFulls: List<RecipeFull>,
    categories: List<Category>,
    tags: List<Tag>,
    shopping: List<ShoppingItem>,
    timer: ActiveTimer?,
) = AppSnapshot(
    recipes = recipeFulls.filter { it.recipe.deletedAt == null },
    categories = categories,
    tags = tags,
    shopping = shopping,
    timer = timer,
    trash = recipeFulls.filter { it.recipe.deletedAt != null }.sortedByDescending { it.recipe.deletedAt },
)
