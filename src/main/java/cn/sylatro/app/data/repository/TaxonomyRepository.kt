/*
 * Contract for changing categories and tags, each saved as a whole object and removed by string
 * id.
 */
package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Tag

interface TaxonomyRepository {
    suspend fun removeCategory(id: String)

    suspend fun removeTag(id: String)

    suspend fun saveCategory(category: Category)

    suspend fun saveTag(tag: Tag)
}
