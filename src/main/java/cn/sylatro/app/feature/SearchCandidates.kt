/*
 * Runs a recipe search on the default dispatcher, creating the search index on first use, and
 * returns matching candidates.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeSearchIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchCandidates(index: Lazy<RecipeSearchIndex>, candidates: List<RecipeFull>, text: String): List<RecipeFull> =
    withContext(Dispatchers.Default) { index.value.search(candidates, text) }
