package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** An ingredient or, with isSeasoning, a seasoning of a recipe; amount is decimal text or empty. */
@Entity(
    tableName = "recipe_ingredients",
    foreignKeys = [ForeignKey(Recipe::class, ["id"], ["recipeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("recipeId")],
)
data class RecipeIngredient(
    @PrimaryKey val id: String = newId(),
    val recipeId: String,
    val name: String,
    val amount: String = "",
    val unit: String = "",
    val amountNote: String = "",
    val sortOrder: Int = 0,
    val isSeasoning: Boolean = false,
)
