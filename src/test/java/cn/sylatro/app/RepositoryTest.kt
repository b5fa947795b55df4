/*
 * Exercises the app's repository under Robolectric, against the database held by the application's
 * container. Each test writes through repository methods and reads the result back from the first
 * value of `repository.snapshot`. That snapshot keeps live recipes, trashed recipes, shopping
 * items, categories and tags in separate lists. Most tests also check the exact
 * `IllegalArgumentException` message for refused input, and that a refused call left the stored
 * data as it was. The database is closed after every test.
 */
package cn.sylatro.app

import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * The repository and the database come from the same container, so the raw DAO read in
     * `trashRestoreAndPurge` sees the rows the repository wrote.
     */
    private val container = ApplicationProvider.getApplicationContext<RecipeApplication>().container
    private val repository = container.repository

    @After
    fun close() = container.db.close()

    /**
     * Builds a recipe with one food ingredient, one seasoning and one step that has a heat and a
     * 90-second timer. The seasoning has an empty `amount` and only an `amountNote`, and save
     * accepts that. Every row carries the recipe's id, which the `Recipe` constructor supplies.
     */
    private fun recipe(name: String, categoryId: String? = null, tags: List<Tag> = emptyList()): RecipeFull {
        val recipe = Recipe(name = name, categoryId = categoryId, cookMinutes = 20)
        return RecipeFull(
            recipe,
            listOf(
                RecipeIngredient(recipeId = recipe.id, name = "鸡蛋", amount = "2", unit = "个"),
                RecipeIngredient(recipeId = recipe.id, name = "盐", amount = "", amountNote = "适量", isSeasoning = true),
            ),
            listOf(RecipeStep(recipeId = recipe.id, content = "打散", heat = "中火", timerSeconds = 90)),
            tags,
        )
    }

    /**
     * Searches both the live list and the trash. A null result therefore means no recipe row with
     * that id exists in either list.
     */
    private fun stored(id: String) = runBlocking { repository.snapshot.first() }.let { snapshot ->
        (snapshot.recipes + snapshot.trash).firstOrNull { it.recipe.id == id }
    }

    @Test
    fun savedRecipeReadsBackWhole() = runBlocking {
        val tag = Tag(name = "早餐").also { repository.saveTag(it) }
        val category = Category(name = "家常菜").also { repository.saveCategory(it) }
        val full = recipe(" 番茄炒蛋 ", category.id, listOf(tag))
        repository.save(full)
        val back = stored(full.recipe.id)!!
        assertEquals("番茄炒蛋", back.recipe.name)
        assertEquals(category.id, back.recipe.categoryId)
        // The ingredients come back split by `isSeasoning`: 鸡蛋 (false) lands in `foodIngredients`
        // and 盐 (true) in `seasonings`.
        assertEquals(listOf("鸡蛋"), back.foodIngredients.map { it.name })
        assertEquals(listOf("盐"), back.seasonings.map { it.name })
        assertEquals(listOf(90L), back.steps.map { it.timerSeconds })
        assertEquals(listOf(tag), back.tags)
    }

    @Test
    fun saveRejectsBadInputAndWritesNothing() = runBlocking {
        val good = recipe("汤")
        // Each pair breaks one field of `good` and gives the message save must throw. Every copy
        // keeps `good.recipe.id`.
        val bad = listOf(
            good.copy(recipe = good.recipe.copy(name = " ")) to "请填写菜名",
            good.copy(recipe = good.recipe.copy(cookMinutes = -1)) to "烹饪时间不能为负数",
            good.copy(ingredients = listOf(good.ingredients[0].copy(amount = "-1"))) to "食材数量须为非负十进制数；适量请填入用量说明",
            good.copy(steps = listOf(good.steps[0].copy(heat = "猛火"))) to "火候无效",
            good.copy(steps = listOf(good.steps[0].copy(timerSeconds = 0))) to "步骤计时须在 1 秒至 7 天之间",
        )
        // Each bad copy must be refused. Because all copies share one id, the null check after the
        // loop proves that none of them wrote a row.
        bad.forEach { (full, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.save(full) } }.message)
        }
        assertNull(stored(good.recipe.id))
    }

    @Test
    fun trashRestoreAndPurge() = runBlocking {
        val full = recipe("红烧肉")
        repository.save(full)
        repository.delete(full.recipe.id)
        // After `delete`, the recipe appears only in `trash`, not in `recipes`.
        var snapshot = repository.snapshot.first()
        assertEquals(listOf(full.recipe.id), snapshot.trash.map { it.recipe.id })
        assertTrue(snapshot.recipes.isEmpty())
        // A recipe in the trash can't be saved over.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.save(full) } }
        repository.restoreRecipe(full.recipe.id)
        assertEquals(listOf(full.recipe.id), repository.snapshot.first().recipes.map { it.recipe.id })
        // Only a trashed recipe is purged, and its rows go with it.
        repository.purgeRecipe(full.recipe.id)
        assertEquals(1, repository.snapshot.first().recipes.size)
        repository.delete(full.recipe.id)
        repository.purgeRecipe(full.recipe.id)
        snapshot = repository.snapshot.first()
        assertTrue(snapshot.recipes.isEmpty() && snapshot.trash.isEmpty())
        // Reads the table through the DAO, which shows the purge removed the row rather than
        // hiding it.
        assertTrue(container.db.dao().recipes().isEmpty())
    }

    @Test
    fun shoppingNamesMergeByNormalisedNameWithSources() = runBlocking {
        // The map links an item name to the recipe names it came from. ＡＢＣ is full-width.
        repository.addNames(listOf("鸡蛋", "ＡＢＣ"), mapOf("鸡蛋" to listOf("番茄炒蛋")))
        val egg = repository.snapshot.first().shopping.first { it.name == "鸡蛋" }
        repository.saveItem(egg.copy(bought = true))
        // " 鸡蛋" and "ABC" match the stored 鸡蛋 and ＡＢＣ after normalising, so no new items are
        // added. The return value 1 counts the bought egg put back to unbought. Its sources merge
        // without duplicates, giving 番茄炒蛋 then 蛋炒饭. Stored names keep their first spelling.
        val restored = repository.addNames(listOf(" 鸡蛋", "ABC"), mapOf("鸡蛋" to listOf("蛋炒饭", "番茄炒蛋")))
        assertEquals(1, restored)
        val items = repository.snapshot.first().shopping
        assertEquals(listOf("鸡蛋", "ＡＢＣ"), items.map { it.name })
        assertEquals(listOf("番茄炒蛋", "蛋炒饭"), items[0].sourceRecipeNames)
        assertTrue(items.none { it.bought })
        // A new item whose normalised name is already listed is refused by `saveItem`, and so is a
        // blank name.
        assertEquals("清单中已有同名食材，请编辑已有项目", assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveItem(ShoppingItem(name = "ABC")) }
        }.message)
        assertEquals("请填写食材名称", assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveItem(ShoppingItem(name = " ")) }
        }.message)
    }

    @Test
    fun shoppingUndoSkipsRelistedNameAndClearBoughtOrAll() = runBlocking {
        repository.addNames(listOf("葱", "姜"))
        // The destructuring relies on `shopping` listing items in the order they were added.
        val (onion, ginger) = repository.snapshot.first().shopping
        suspend fun ids() = repository.snapshot.first().shopping.map { it.id }
        // An undo after the name went back on the list leaves the new item alone.
        repository.deleteItem(onion.id)
        repository.addNames(listOf(" 葱"))
        val again = repository.snapshot.first().shopping.single { it.name == "葱" }
        // Restores the stale 葱 after a new 葱 was added. Only the new item remains, after 姜.
        repository.restoreItem(onion)
        assertEquals(listOf(ginger.id, again.id), ids())
        repository.saveItem(ginger.copy(bought = true))
        // Only the bought 姜 is removed, so the new 葱 stays.
        repository.clearShopping(onlyBought = true)
        assertEquals(listOf(again.id), ids())
        repository.clearShopping(onlyBought = false)
        assertTrue(ids().isEmpty())
    }

    @Test
    fun categoryRules() = runBlocking {
        // Builds a three-level chain: 主食 > 面 > 拉面.
        val root = Category(name = "主食").also { repository.saveCategory(it) }
        val child = Category(name = "面", parentId = root.id).also { repository.saveCategory(it) }
        val grandchild = Category(name = "拉面", parentId = child.id).also { repository.saveCategory(it) }
        assertEquals("分类最多三级", assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveCategory(Category(name = "兰州", parentId = grandchild.id)) }
        }.message)
        assertEquals("该层级已有同名分类", assertThrows(IllegalArgumentException::class.java) {
            // " 面" trims to the 面 already under 主食.
            runBlocking { repository.saveCategory(Category(name = " 面", parentId = root.id)) }
        }.message)
        // The same name on another level is fine.
        repository.saveCategory(Category(name = "面"))
        val full = recipe("牛肉面", child.id)
        repository.save(full)
        // Removing a category moves its children up and leaves its recipes uncategorised.
        repository.removeCategory(child.id)
        val snapshot = repository.snapshot.first()
        assertEquals(root.id, snapshot.categories.first { it.id == grandchild.id }.parentId)
        assertNull(snapshot.recipes.single().recipe.categoryId)
    }

    @Test
    fun reparentingChecksTheWholeTree() = runBlocking {
        val home = Category(name = "家常").also { repository.saveCategory(it) }
        val fried = Category(name = "炒菜", parentId = home.id).also { repository.saveCategory(it) }
        val quick = Category(name = "爆炒", parentId = fried.id).also { repository.saveCategory(it) }
        val meat = Category(name = "肉").also { repository.saveCategory(it) }
        repository.saveCategory(Category(name = "炒菜", parentId = meat.id))
        val before = repository.snapshot.first().categories
        // Its grandchild would sit on a fourth level; the name is taken there; below its own grandchild.
        mapOf(home.copy(parentId = meat.id) to "分类最多三级", fried.copy(parentId = meat.id) to "该层级已有同名分类",
            home.copy(parentId = quick.id) to "分类不能循环引用").forEach { (moved, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.saveCategory(moved) } }.message)
        }
        assertEquals(before, repository.snapshot.first().categories)
    }

    @Test
    fun tagRules() = runBlocking {
        // "快手 " trims to the existing tag's name.
        val tag = Tag(name = "快手").also { repository.saveTag(it) }
        assertEquals("已有同名标签", assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.saveTag(Tag(name = "快手 ")) }
        }.message)
        val full = recipe("凉拌黄瓜", tags = listOf(tag))
        repository.save(full)
        // Removing the tag drops only its link to the recipe. The recipe and its two ingredients
        // stay.
        repository.removeTag(tag.id)
        val left = repository.snapshot.first().recipes.single()
        assertTrue(left.tags.isEmpty())
        assertEquals(2, left.ingredients.size)
    }

    @Test
    fun reorderKeepsPinnedRecipesAheadAndDropsUnknownIds() = runBlocking {
        // Saves 甲, 乙 and 丙 and keeps their ids in that order.
        val (a, b, c) = listOf("甲", "乙", "丙").map { recipe(it).also { full -> repository.save(full) }.recipe.id }
        repository.toggle(c, pinned = true)
        // The unknown id is skipped. The pinned 丙 stays first whatever its place in the list, and
        // 乙 then 甲 follow in the given order.
        repository.reorderRecipes(listOf(b, "unknown", c, a))
        // Sorts the same way the list is read: pinned recipes first, then by `sortOrder`.
        val order = repository.snapshot.first().recipes.sortedWith(compareByDescending<RecipeFull> { it.recipe.pinned }.thenBy { it.recipe.sortOrder })
        assertEquals(listOf(c, b, a), order.map { it.recipe.id })
    }
}
