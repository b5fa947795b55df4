package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One shopping-list entry; sourceRecipeNames lists the recipes it was added from. */
@Entity(tableName = "shopping_items")
data class ShoppingItem(
    @PrimaryKey val id: String = newId(),
    val name: String,
    val note: String = "",
    val bought: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val sourceRecipeNames: List<String> = emptyList(),
) {
    /** The key that makes two names the same item. */
    val normalizedName: String get() = normalizeName(name)
}
