package cn.sylatro.app

import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeSort
import cn.sylatro.app.core.database.browseRecipes
import org.junit.Assert.assertEquals
import org.junit.Test

/** The ordering and filtering rules the recipes page lists by. */
class BrowseRulesTest {
    private val grandchild = Category("c3", "拉面", "c2")
    private val root = Category("c1", "主食")
    private val child = Category("c2", "面", "c1")
    private fun recipe(name: String, created: Long, updated: Long, cook: Int?, order: Int, pinned: Boolean = false, used: Long? = null, favorite: Boolean = false, category: String? = null) =
        RecipeFull(Recipe(name, name, createdAt = created, updatedAt = updated, cookMinutes = cook, sortOrder = order, pinned = pinned, lastUsedAt = used, favorite = favorite, categoryId = category), emptyList(), emptyList(), emptyList())

    private val snapshot = AppSnapshot(
        recipes = listOf(
            recipe("蛋炒饭", created = 3, updated = 1, cook = 10, order = 0, used = 5, category = "c1"),
            recipe("牛肉面", created = 1, updated = 3, cook = 30, order = 1, favorite = true, category = "c3"),
            recipe("番茄炒蛋", created = 2, updated = 2, cook = null, order = 2, pinned = true, used = 9),
            recipe("阿胶糕", created = 4, updated = 4, cook = 20, order = 0, used = 3),
        ),
        // The grandchild is listed before its parent.
        categories = listOf(grandchild, root, child),
    )

    private fun names(mode: String = "全部", category: String? = null, sort: RecipeSort = RecipeSort.MANUAL, descending: Boolean = false) =
        browseRecipes(snapshot, mode, category, sort, descending).map { it.recipe.name }

    @Test
    fun everySortOrdersAndTurnsAround() {
        assertEquals(listOf("牛肉面", "番茄炒蛋", "蛋炒饭", "阿胶糕"), names(sort = RecipeSort.CREATED))
        assertEquals(listOf("阿胶糕", "蛋炒饭", "番茄炒蛋", "牛肉面"), names(sort = RecipeSort.CREATED, descending = true))
        assertEquals(listOf("蛋炒饭", "番茄炒蛋", "牛肉面", "阿胶糕"), names(sort = RecipeSort.UPDATED))
        // By pinyin: a, dan, fan, niu.
        assertEquals(listOf("阿胶糕", "蛋炒饭", "番茄炒蛋", "牛肉面"), names(sort = RecipeSort.NAME))
        // A recipe without a cooking time comes first.
        assertEquals(listOf("番茄炒蛋", "蛋炒饭", "阿胶糕", "牛肉面"), names(sort = RecipeSort.COOK))
        // Manual: pinned first, then the stored order, then the most recently updated; it never turns around.
        assertEquals(listOf("番茄炒蛋", "阿胶糕", "蛋炒饭", "牛肉面"), names())
        assertEquals(names(), names(descending = true))
    }

    @Test
    fun modesAndCategoryScope() {
        assertEquals(listOf("牛肉面"), names("收藏"))
        // Recently used breaks a manual tie by the time used, not the time updated.
        assertEquals(listOf("番茄炒蛋", "蛋炒饭", "阿胶糕"), names("最近使用"))
        // A category holds its whole subtree, however the categories are listed.
        assertEquals(listOf("蛋炒饭", "牛肉面"), names(category = "c1"))
        assertEquals(listOf("牛肉面"), names(category = "c2"))
    }
}
