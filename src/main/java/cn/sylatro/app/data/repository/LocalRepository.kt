/*
 * Stores recipes, shopping items, categories and tags through the Room DAO, and exposes one
 * combined snapshot flow built from five DAO observers. Every write method takes the shared gate
 * mutex first, so writes made here run one at a time, and multi-table writes also run in a Room
 * transaction inside that lock. Input is checked with require before anything is written, so bad
 * input throws IllegalArgumentException and leaves the database untouched.
 */
package cn.sylatro.app.data.repository

import androidx.room.withTransaction
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.RecipeDatabase
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag
import cn.sylatro.app.core.database.normalizeName
import cn.sylatro.app.core.database.validateCategories
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

class LocalRepository(
    val db: RecipeDatabase,
    val gate: Mutex
) : RecipeRepository, ShoppingRepository, TaxonomyRepository {
    internal val dao = db.dao()
    /**
     * combine emits only after all five sources have emitted once, then emits again whenever any
     * of them changes.
     */
    val snapshot: Flow<AppSnapshot> = combine(
        dao.observeRecipes(), dao.observeCategories(), dao.observeTags(),
        dao.observeShopping(), dao.observeTimer(), ::buildSnapshot
    )

    override suspend fun save(full: RecipeFull) {
        gate.withLock {
            require(full.recipe.name.isNotBlank()) { "请填写菜名" }
            require((full.recipe.prepareMinutes ?: 0) >= 0) { "准备时间不能为负数" }
            require((full.recipe.cookMinutes ?: 0) >= 0) { "烹饪时间不能为负数" }
            full.ingredients.forEach { ingredient ->
                require(ingredient.name.isNotBlank()) { "食材名称不能为空" }
                if (ingredient.amount.isNotEmpty()) {
                    // An empty amount is allowed; otherwise it must parse as a non-negative
                    // decimal, so "1.5" passes while "-1" or free text fails, because a failed
                    // parse yields null and null is not true.
                    require(ingredient.amount.toBigDecimalOrNull()?.let { it >= BigDecimal.ZERO } == true) {
                        "食材数量须为非负十进制数；适量请填入用量说明"
                    }
                }
            }
            full.steps.forEach { step ->
                require(step.content.isNotBlank()) { "步骤正文不能为空" }
                require(
                    step.heat in listOf("未指定", "大火", "中火", "小火")
                ) { "火候无效" }
                step.timerSeconds?.let {
                    // Null skips the check; otherwise the range is inclusive, so 0 fails and
                    // 604800 passes.
                    require(it in 1..MAX_STEP_TIMER_SECONDS) { "步骤计时须在 1 秒至 7 天之间" }
                }
            }
            // Checks run before the transaction, so one invalid step or ingredient means nothing
            // is saved.
            db.withTransaction { saveRecipeInTransaction(full) }
        }
    }
    suspend fun reorderRecipes(visibleIds: List<String>) = gate.withLock { db.withTransaction { reorderRecipesInTransaction(visibleIds) } }

    override suspend fun delete(id: String) = gate.withLock {
        // Soft delete: the recipe is kept and stamped with a time, which restoreRecipe clears
        // again.
        dao.setDeletedAt(id, System.currentTimeMillis())
    }

    suspend fun restoreRecipe(id: String) = gate.withLock { dao.setDeletedAt(id, null) }

    suspend fun purgeRecipe(id: String) = gate.withLock { dao.purgeTrashed(id) }

    suspend fun toggle(id: String, favorite: Boolean? = null, pinned: Boolean? = null) =
        gate.withLock {
        // Null flags keep the current values, and an unknown id writes nothing; the lookup scans
        // all recipes.
        dao.recipes().firstOrNull { it.recipe.id == id }?.recipe?.let {
            dao.putRecipe(it.copy(favorite = favorite ?: it.favorite, pinned = pinned ?: it.pinned))
        }
    }

    override suspend fun markUsed(id: String) {
        gate.withLock {
        dao.recipes().firstOrNull { it.recipe.id == id }?.let {
            dao.putRecipe(it.recipe.copy(lastUsedAt = System.currentTimeMillis()))
        }
        }
    }

    /** Returns how many of the names were bought items that are pending again. */
    override suspend fun addNames(names: List<String>, sources: Map<String, List<String>>): Int =
        gate.withLock {
        // The IntRef lets the transaction block pass its count out; it is read only after the
        // transaction returns.
        val restored = Ref.IntRef()
        db.withTransaction { addNamesInTransaction(names, restored, sources) }
        restored.element
    }

    override suspend fun saveItem(item: ShoppingItem) = gate.withLock {
        require(item.name.isNotBlank()) { "请填写食材名称" }
        val key = normalizeName(item.name)
        // The item's own id is excluded, so editing an item without renaming it does not count as
        // a duplicate.
        require(dao.shopping().none { it.id != item.id && it.normalizedName == key }) { "清单中已有同名食材，请编辑已有项目" }
        dao.putShopping(item.copy(name = item.name.trim(), updatedAt = System.currentTimeMillis()))
    }

    override suspend fun deleteItem(id: String) = gate.withLock { dao.deleteShopping(id) }

    suspend fun clearShopping(onlyBought: Boolean) = gate.withLock {
        if (onlyBought) dao.clearBought() else dao.clearShopping()
    }

    suspend fun restoreItem(item: ShoppingItem) = gate.withLock {
        // Skipped if any item with the same normalized name now exists.
        if (dao.shopping().none { it.normalizedName == item.normalizedName }) dao.putShopping(item)
    }

    override suspend fun saveCategory(category: Category) = gate.withLock {
        // Validates the category set as it would look after the save, with the old entry for this
        // id replaced.
        val all = dao.categories().filter { it.id != category.id } + category.copy(name = category.name.trim())
        validateCategories(all)
        // The saved category is itself in all, so exactly one match means no sibling under the
        // same parent shares the normalized name.
        require(all.count { it.parentId == category.parentId && normalizeName(it.name) == normalizeName(category.name) } == 1) { "该层级已有同名分类" }
        dao.putCategories(listOf(category.copy(name = category.name.trim())))
    }

    override suspend fun removeCategory(id: String) = gate.withLock { db.withTransaction { removeCategoryInTransaction(id) } }

    override suspend fun saveTag(tag: Tag) = gate.withLock {
        require(tag.name.isNotBlank()) { "标签名称不能为空" }
        require(dao.tags().none { it.id != tag.id && normalizeName(it.name) == normalizeName(tag.name) }) { "已有同名标签" }
        dao.putTags(listOf(tag.copy(name = tag.name.trim())))
    }

    override suspend fun removeTag(id: String) = gate.withLock { dao.deleteTag(id) }

    private companion object {
        /**
         * Seven days: 7 × 24 × 3600 = 604800 seconds.
         */
        const val MAX_STEP_TIMER_SECONDS = 604_800
    }

}
