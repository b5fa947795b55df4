package cn.sylatro.app.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Writes are upserts, so replacing a recipe never cascades onto its ingredients, steps or tags.
 */
@Dao
interface RecipeDao {
    @Transaction @Query("SELECT * FROM recipes")
    fun observeRecipes(): Flow<List<RecipeFull>>

    @Query("SELECT * FROM categories ORDER BY sortOrder")
    fun observeCategories(): Flow<List<Category>>

    @Query("SELECT * FROM tags")
    fun observeTags(): Flow<List<Tag>>

    @Query("SELECT * FROM shopping_items ORDER BY sortOrder")
    fun observeShopping(): Flow<List<ShoppingItem>>

    @Query("SELECT * FROM active_timer WHERE id = 1")
    fun observeTimer(): Flow<ActiveTimer?>

    /** Every recipe, those in the trash included. */
    @Transaction @Query("SELECT * FROM recipes")
    suspend fun recipes(): List<RecipeFull>

    @Query("SELECT * FROM categories ORDER BY sortOrder")
    suspend fun categories(): List<Category>

    @Query("SELECT * FROM tags")
    suspend fun tags(): List<Tag>

    @Query("SELECT * FROM shopping_items ORDER BY sortOrder")
    suspend fun shopping(): List<ShoppingItem>

    @Query("SELECT * FROM active_timer WHERE id = 1")
    suspend fun timer(): ActiveTimer?

    @Upsert suspend fun putRecipe(recipe: Recipe)
    @Upsert suspend fun putIngredients(ingredients: List<RecipeIngredient>)
    @Upsert suspend fun putSteps(steps: List<RecipeStep>)
    @Upsert suspend fun putLinks(links: List<RecipeTag>)
    @Upsert suspend fun putCategories(categories: List<Category>)
    @Upsert suspend fun putTags(tags: List<Tag>)
    @Upsert suspend fun putShopping(item: ShoppingItem)
    @Upsert suspend fun putTimer(timer: ActiveTimer)

    @Query("UPDATE recipes SET sortOrder = :order WHERE id = :id")
    suspend fun setRecipeOrder(id: String, order: Int)

    @Query("UPDATE recipes SET deletedAt = :deletedAt WHERE id = :id")
    suspend fun setDeletedAt(id: String, deletedAt: Long?)

    /** Only a recipe in the trash is removed; its ingredients, steps and tag links go with it. */
    @Query("DELETE FROM recipes WHERE id = :id AND deletedAt IS NOT NULL")
    suspend fun purgeTrashed(id: String)

    @Query("DELETE FROM recipe_ingredients WHERE recipeId = :recipeId")
    suspend fun deleteIngredients(recipeId: String)

    @Query("DELETE FROM recipe_steps WHERE recipeId = :recipeId")
    suspend fun deleteSteps(recipeId: String)

    @Query("DELETE FROM recipe_tags WHERE recipeId = :recipeId")
    suspend fun deleteLinks(recipeId: String)

    /** Its recipes become uncategorised. */
    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategory(id: String)

    @Query("DELETE FROM tags WHERE id = :id")
    suspend fun deleteTag(id: String)

    @Query("DELETE FROM shopping_items WHERE id = :id")
    suspend fun deleteShopping(id: String)

    @Query("DELETE FROM shopping_items WHERE bought = 1")
    suspend fun clearBought()

    @Query("DELETE FROM recipes") suspend fun clearRecipes()
    @Query("DELETE FROM categories") suspend fun clearCategories()
    @Query("DELETE FROM tags") suspend fun clearTags()
    @Query("DELETE FROM shopping_items") suspend fun clearShopping()
    @Query("DELETE FROM active_timer") suspend fun clearTimer()
}
