/*
 * Room entity for one recipe row in the recipes table, optionally linked to a Category row through
 * categoryId.
 */
package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a Category sets categoryId to null on its recipes instead of deleting them; the
 * categoryId index keeps that lookup from scanning the whole table.
 */
@Entity(
    tableName = "recipes",
    foreignKeys = [ForeignKey(Category::class, ["id"], ["categoryId"], onDelete = ForeignKey.SET_NULL)],
    indices = [Index("categoryId")],
)
/**
 * createdAt and updatedAt each default to the current epoch milliseconds when the object is built.
 */
data class Recipe(
    @PrimaryKey val id: String = newId(),
    val name: String,
    val description: String = "",
    val coverPath: String? = null,
    val categoryId: String? = null,
    val prepareMinutes: Int? = null,
    val cookMinutes: Int? = null,
    val favorite: Boolean = false,
    val pinned: Boolean = false,
    val lastUsedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val preparation: String = "",
    val sortOrder: Int = 0,
    val deletedAt: Long? = null,
)
