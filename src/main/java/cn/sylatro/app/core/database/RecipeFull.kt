package cn.sylatro.app.core.database

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/** A recipe with its ingredients, steps and tags. */
data class RecipeFull(
    @Embedded val recipe: Recipe,
    @Relation(parentColumn = "id", entityColumn = "recipeId")
    val ingredients: List<RecipeIngredient>,
    @Relation(parentColumn = "id", entityColumn = "recipeId")
    val steps: List<RecipeStep>,
    @Relation(
        parentColumn = "id", entityColumn = "id",
        associateBy = Junction(RecipeTag::class, parentColumn = "recipeId", entityColumn = "tagId"),
    )
    val tags: List<Tag>,
) {
    val foodIngredients: List<RecipeIngredient> get() = ingredients.filter { !it.isSeasoning }.sortedBy { it.sortOrder }
    val seasonings: List<RecipeIngredient> get() = ingredients.filter { it.isSeasoning }.sortedBy { it.sortOrder }
}
