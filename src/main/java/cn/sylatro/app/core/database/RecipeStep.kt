package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "recipe_steps",
    foreignKeys = [ForeignKey(Recipe::class, ["id"], ["recipeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("recipeId")],
)
data class RecipeStep(
    @PrimaryKey val id: String = newId(),
    val recipeId: String,
    val content: String,
    val heat: String = "未指定",
    val timerSeconds: Long? = null,
    val sortOrder: Int = 0,
)
