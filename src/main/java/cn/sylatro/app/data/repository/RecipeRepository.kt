/*
 * Write-side contract for recipes, keyed by string id for delete and markUsed.
 */
package cn.sylatro.app.data.repository

import cn.sylatro.app.core.database.RecipeFull

interface RecipeRepository {
    suspend fun save(full: RecipeFull)

    suspend fun delete(id: String)

    suspend fun markUsed(id: String)
}
