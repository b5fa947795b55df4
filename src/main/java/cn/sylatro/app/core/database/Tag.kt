package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tags")
data class Tag(
    @PrimaryKey val id: String = newId(),
    val name: String,
)
