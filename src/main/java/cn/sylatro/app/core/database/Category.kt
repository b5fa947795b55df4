/*
 * Room entity for categories that can nest under one another through parentId.
 */
package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * parentId must match an existing category id; a null parentId is not checked, and the index
 * speeds parent lookups.
 */
@Entity(
    tableName = "categories",
    foreignKeys = [ForeignKey(Category::class, ["id"], ["parentId"])],
    indices = [Index("parentId")],
)
data class Category(
    @PrimaryKey val id: String = newId(),
    val name: String,
    val parentId: String? = null,
    val sortOrder: Int = 0
)
