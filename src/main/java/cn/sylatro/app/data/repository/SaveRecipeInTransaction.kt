/*
 * Saves a recipe by upserting its row, then deleting and re-inserting its ingredients, steps and
 * tag links, so stored children match the given lists exactly; deletes must run before puts.
 */
package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeTag

internal suspend fun LocalRepository.saveRecipeInTransaction(full: RecipeFull) {
    val recipes = dao.recipes()
    val recipe = recipes.firstOrNull { it.recipe.id == full.recipe.id }?.recipe
    // An unknown id passes because recipe is null; a trashed recipe throws
    // IllegalArgumentException.
    require(recipe?.deletedAt == null) { "菜谱已移入回收站" }
    // New recipes go in front of the current smallest sort order
    val order = recipe?.sortOrder ?: ((recipes.minOfOrNull { it.recipe.sortOrder } ?: 1) - 1)
    // Existing recipes keep their order; for a new one, a smallest order of 3 gives 2, and no
    // recipes gives 0.
    dao.putRecipe(full.recipe.copy(name = full.recipe.name.trim(), updatedAt = System.currentTimeMillis(), sortOrder = order))
    dao.deleteIngredients(full.recipe.id); dao.deleteSteps(full.recipe.id); dao.deleteLinks(full.recipe.id)
    // List position becomes sortOrder, renumbered from 0.
    dao.putIngredients(full.ingredients.mapIndexed { i, it -> it.copy(recipeId = full.recipe.id, name = it.name.trim(), sortOrder = i) })
    dao.putSteps(full.steps.mapIndexed { i, it -> it.copy(recipeId = full.recipe.id, sortOrder = i) })
    dao.putLinks(full.tags.map { RecipeTag(full.recipe.id, it.id) })
}
