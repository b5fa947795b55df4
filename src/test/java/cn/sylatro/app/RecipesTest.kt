/*
 * Runs the recipe screens end to end through MainActivity. The seed rule is ordered before the
 * compose rule, so two categories, four tags and three recipes are saved before the activity
 * starts, and each test begins on a list of three. Tests act as a user would through a set of
 * helpers. reach finds nodes a lazy list has not composed yet, and click and field build on it.
 * shows and count wait for text, and saved reads the stored snapshot to check what the actions
 * wrote. listed turns the screen positions of tagged rows back into recipe names.
 */
package cn.sylatro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeSort
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.Tag
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The recipe jobs, driven through the activity. 320dp wide: wider, a dialog holding a text field never gets idle. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
class RecipesTest {
    private val container = ApplicationProvider.getApplicationContext<RecipeApplication>().container
    private val staple = Category(name = "主食")
    /**
     * noodles is a child of staple, so choosing staple covers both 蛋炒饭 and 牛肉面, and the child
     * shows as the path 主食 / 面.
     */
    private val noodles = Category(name = "面", parentId = staple.id)
    private val quick = Tag(name = "快手")
    private val warm = Tag(name = "暖身")
    private val rice = Tag(name = "下饭")
    private val light = Tag(name = "清淡")

    /**
     * Each food name becomes an ingredient with amount 2 and unit 个, ordered by position. The
     * optional seasoning has only a note, and sortOrder 9 places it after the food. The two steps
     * get fixed ids, and the first step's 90-second timer is what the kitchen shows as 01:30.
     */
    private fun recipe(name: String, category: String?, tags: List<Tag>, vararg food: String, seasoning: String? = null) =
        Recipe(name = name, categoryId = category, cookMinutes = 10).let { r ->
            RecipeFull(
                r,
                food.mapIndexed { i, it -> RecipeIngredient(recipeId = r.id, name = it, amount = "2", unit = "个", sortOrder = i) } +
                    listOfNotNull(seasoning?.let { RecipeIngredient(recipeId = r.id, name = it, amountNote = "少许", isSeasoning = true, sortOrder = 9) }),
                // The ids sort the other way round from the steps.
                listOf(
                    RecipeStep("$name-b", r.id, "$name 第一步", "大火", 90),
                    RecipeStep("$name-a", r.id, "$name 第二步"),
                ),
                tags,
            )
        }

    // Saved before the activity starts: a runBlocking on the main thread while the app runs would
    // wait on the gate that the app's timer reconcile holds until the main thread is free.
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            val repository = container.repository
            listOf(staple, noodles).forEach { repository.saveCategory(it) }
            listOf(quick, warm, rice, light).forEach { repository.saveTag(it) }
            // Each new recipe goes in front, so the list reads 番茄炒蛋, 牛肉面, 蛋炒饭.
            repository.save(recipe("蛋炒饭", staple.id, listOf(quick), "鸡蛋", "米饭"))
            repository.save(recipe("牛肉面", noodles.id, listOf(warm), "牛肉", "面条"))
            repository.save(recipe("番茄炒蛋", null, listOf(quick), "鸡蛋", "番茄", seasoning = "盐"))
            // One favourite and one used recipe give the favourite and recently-used modes one
            // entry each.
            repository.toggle(id("牛肉面"), favorite = true)
            repository.markUsed(id("蛋炒饭"))
        }
    }

    /**
     * Order 1 makes the activity launch only after the seed rule has saved its data.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun close() = container.db.close()

    // Idling first lets the app's coroutines that wait on the main looper go on.
    private fun saved() = compose.waitForIdle().let { runBlocking { container.repository.snapshot.first() } }
    /**
     * Reads straight from the DAO. first throws NoSuchElementException if no stored recipe has
     * that name.
     */
    private fun id(name: String) = runBlocking { container.db.dao().recipes() }.first { it.recipe.name == name }.recipe.id

    /**
     * A field is matched by its label text together with a set-text action. index chooses among
     * fields that share a label, such as the step texts; without it, reach takes the last.
     */
    private fun field(label: String, index: Int? = null) = compose.reach(hasText(label) and hasSetTextAction(), index)
    private fun click(text: String, index: Int? = null) = compose.reach(hasText(text), index).performClick()
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun count(recipes: Int) = shows("$recipes 道菜谱")

    /** The names of the listed recipes, top to bottom. */
    private fun listed(): List<String> {
        compose.waitForIdle()
        // Recipes whose rows are not composed, because they are filtered out or off screen, are
        // left out. The rest are sorted by the row's y position in the root.
        return saved().recipes.mapNotNull { full ->
            compose.onAllNodes(hasTestTag("recipe-${full.recipe.id}")).fetchSemanticsNodes().firstOrNull()?.let { full.recipe.name to it.positionInRoot.y }
        }.sortedBy { it.second }.map { it.first }
    }

    /** Waits for a notice, then lets its snackbar time out so the next one can show. */
    private fun notice(text: String) {
        shows(text)
        // Moves the test's main clock on ten seconds without any real waiting.
        compose.mainClock.advanceTimeBy(10_000)
    }

    @Test
    fun createRecipeWithEverything() {
        compose.onNodeWithTag("newRecipe").performClick()
        // The photo picker answers with a picture file.
        val picture = File(compose.activity.cacheDir, "beet.png")
        picture.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFB03A2E.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("更换封面")
        val shadow = shadowOf(compose.activity)
        // The cover button started an activity for a result. The shadow hands RESULT_OK and the
        // picture's Uri back to that intent, as a picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shows("移除封面")
        // A category chosen in the sheet, then a new one made from it, which becomes the choice.
        val categoryButton = compose.reach(hasText("\u5206\u7c7b\uff1a", substring = true))
        categoryButton.performClick()
        click("主食 / 面")
        categoryButton.assertTextContains("主食 / 面", substring = true)
        categoryButton.performClick()
        click("＋ 新建分类")
        field("分类名称").performTextInput("西餐")
        click("保存")
        // The new category reaches the button only after it is saved, so the check is retried
        // until it passes or ten seconds run out.
        compose.waitUntil(10_000) { runCatching { categoryButton.assertTextContains("西餐", substring = true) }.isSuccess }
        // Tags: three chosen from the sheet, one made new, then a fifth chosen; the label wraps and
        // both buttons keep their width.
        click("选择标签")
        listOf("暖身", "下饭", "清淡").forEach { click(it) }
        click("完成")
        click("新增标签")
        field("标签名称").performTextInput("宴客")
        click("保存")
        shows("宴客")
        click("选择标签")
        click("快手")
        click("完成")
        shows("快手")
        listOf("选择标签", "新增标签").forEach { button ->
            val layout = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the label's layout. The unmerged tree
            // reaches the Text inside the button, and a lineCount of 1 means the label did not
            // wrap.
            compose.onNodeWithText(button, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            assertEquals("$button on one line", 1, layout.single().lineCount)
        }
        field("菜谱名称").performTextInput("罗宋汤")
        field("准备（分钟）").performTextInput("10")
        field("烹饪（分钟）").performTextInput("40")
        field("\u7b80\u4ecb").performTextInput("红菜头炖牛肉")
        // Ingredients: three added, the last moved up, then the new last one removed.
        click("添加原料")
        // A newly added ingredient row takes the focus, so the text goes into its name field.
        compose.onNode(isFocused()).performTextInput("牛肉")
        field("数量").performTextInput("300")
        click("克")
        listOf("洋葱", "红菜头").forEach { click("添加原料"); compose.onNode(isFocused()).performTextInput(it) }
        // With 牛肉, 洋葱, 红菜头 listed, moving row 3 up gives 牛肉, 红菜头, 洋葱. Row 3 is then 洋葱, which the
        // next line deletes, leaving the pair checked at 660.
        compose.reach(hasText("上移") and hasAnySibling(hasText("食材 3"))).performClick()
        compose.reach(hasText("删除") and hasAnySibling(hasText("食材 3"))).performClick()
        // hasText matches the whole text, so this is the button reading exactly 添加, not 添加原料; it
        // adds the seasoning checked below.
        click("添加")
        compose.onNode(isFocused()).performTextInput("盐")
        // Steps: two added, the first timed with the sheet, the second removed.
        click("＋ 添加步骤")
        click("＋ 添加步骤")
        field("步骤说明", 0).performTextInput("牛肉焯水")
        click("设置计时", 0)
        // Five on the minute slider is stored as 5 × 60 = 300 seconds.
        compose.onNodeWithTag("timer-分钟").performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        click("开始计时")
        // Without an index, reach takes the last 删除, which belongs to the second step.
        click("删除")
        click("保存")
        count(4)
        val recipe = saved().recipes.first { it.recipe.name == "罗宋汤" }
        assertEquals(listOf("红菜头炖牛肉", 10, 40), with(recipe.recipe) { listOf(description, prepareMinutes, cookMinutes) })
        assertEquals("西餐", saved().categories.first { it.id == recipe.recipe.categoryId }.name)
        assertEquals(setOf("暖身", "下饭", "清淡", "宴客", "快手"), recipe.tags.map { it.name }.toSet())
        // 红菜头 was never given an amount or unit, so the two join to an empty string.
        assertEquals(listOf("牛肉" to "300克", "红菜头" to ""), recipe.foodIngredients.map { it.name to it.amount + it.unit })
        assertEquals(listOf("盐"), recipe.seasonings.map { it.name })
        assertEquals(listOf("牛肉焯水" to 300L), recipe.steps.map { it.content to it.timerSeconds })
        assert(container.images.file(recipe.recipe.coverPath!!).isFile)
        // The row shows the category path, times and tags.
        shows("西餐")
        shows("准备 10分 · 烹饪 40分")
        shows("#暖身")
    }

    @Test
    fun editorRefusesBadInputAndAsksBeforeLeavingAChangedDraft() {
        compose.onNodeWithTag("newRecipe").performClick()
        // Leaving an untouched draft asks nothing.
        click("返回")
        compose.onNodeWithTag("newRecipe").performClick()
        click("保存")
        notice("请填写菜名")
        field("菜谱名称").performTextInput("汤")
        field("烹饪（分钟）").performTextInput("-5")
        click("保存")
        notice("时间须为非负整数分钟")
        // The bad minutes are cleared so that the next refusal comes from the ingredient amount.
        field("烹饪（分钟）").performTextClearance()
        click("添加原料")
        compose.onNode(isFocused()).performTextInput("水")
        field("数量").performTextInput("-1")
        click("保存")
        notice("食材数量须为非负十进制数；适量请填入用量说明")
        click("返回")
        click("继续编辑")
        click("返回")
        click("放弃更改")
        // Still three recipes: none of the refused or discarded drafts was saved.
        count(3)
        assertEquals(3, saved().recipes.size)
    }

    @Test
    fun editFromTheDetailPage() {
        click("蛋炒饭")
        click("编辑")
        field("菜谱名称").performTextReplacement("扬州炒饭")
        click("保存")
        // Saving an edit returns to the detail page.
        shows("生成制作单")
        shows("扬州炒饭")
        click("返回")
        shows("扬州炒饭")
        assertEquals(setOf("番茄炒蛋", "牛肉面", "扬州炒饭"), saved().recipes.map { it.recipe.name }.toSet())
    }

    @Test
    fun browseModesCategoriesAndSortSurviveARestart() {
        count(3)
        click("收藏")
        compose.waitUntil(10_000) { listed() == listOf("牛肉面") }
        click("最近使用")
        compose.waitUntil(10_000) { listed() == listOf("蛋炒饭") }
        click("全部")
        // A category holds its sub-categories' recipes.
        click("全部分类 ▾")
        click("主食")
        // Both recipes come from the staple subtree, still in their manual order.
        compose.waitUntil(10_000) { listed() == listOf("牛肉面", "蛋炒饭") }
        click("手动排序")
        click(RecipeSort.NAME.label)
        // By name ascending, 蛋炒饭 (dan) sorts before 牛肉面 (niu); turned around, the order flips.
        compose.waitUntil(10_000) { listed() == listOf("蛋炒饭", "牛肉面") }
        // The second entry toggles as written: the label says so, and the sort turns around.
        click(RecipeSort.NAME.label)
        click("只在此分类手动排序")
        shows("${RecipeSort.NAME.label} · 本分类")
        compose.waitUntil(10_000) { listed() == listOf("牛肉面", "蛋炒饭") }
        // A restart of the activity, with a new view model, reads them back from DataStore.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        shows("${RecipeSort.NAME.label} · 本分类")
        shows("主食 ▾")
        compose.waitUntil(10_000) { listed() == listOf("牛肉面", "蛋炒饭") }
    }

    @Test
    fun searchMatchesEveryWordOverNameCategoryIngredientsAndTags() {
        // onNode needs a single match, so the search box must be the list page's only editable
        // field.
        val search = compose.onNode(hasSetTextAction())
        // Every word must match. 炒 finds the two names containing it, and 主食 the two recipes in
        // its subtree. 鸡蛋 快手 finds the two recipes with both words, 鸡蛋 暖身 finds none, and a blank
        // query lists all three.
        mapOf("炒" to 2, "主食" to 2, "米饭" to 1, "暖身" to 1, "鸡蛋 快手" to 2, "鸡蛋 暖身" to 0, " " to 3).forEach { (query, found) ->
            search.performTextReplacement(query)
            count(found)
        }
        search.performTextReplacement("牛肉 面")
        compose.waitUntil(10_000) { listed() == listOf("牛肉面") }
    }

    @Test
    fun favouriteFromRowAndDetailAndReorderByDragAndAccessibility() {
        compose.onNode(hasContentDescription("收藏") and hasParent(hasTestTag("recipe-${id("番茄炒蛋")}"))).performClick()
        compose.waitUntil(10_000) { saved().recipes.first { it.recipe.name == "番茄炒蛋" }.recipe.favorite }
        click("牛肉面")
        click("收藏")
        // 牛肉面 was a favourite from the seed, so the detail page's button turns it off.
        compose.waitUntil(10_000) { !saved().recipes.first { it.recipe.name == "牛肉面" }.recipe.favorite }
        click("返回")
        assertEquals(listOf("番茄炒蛋", "牛肉面", "蛋炒饭"), listed())
        // A long press and a drag below the next row moves the first one down.
        compose.onNodeWithTag("recipe-${id("番茄炒蛋")}").performTouchInput {
            down(center)
            advanceEventTime(800)
            // The 800 ms hold comes first, so the touch counts as a long press. Twenty moves of a
            // twelfth of the row height each then carry it about 1.7 rows down, past the next row.
            repeat(20) { moveBy(androidx.compose.ui.geometry.Offset(0f, height / 12f)) }
            up()
        }
        compose.waitUntil(10_000) { listed() == listOf("牛肉面", "番茄炒蛋", "蛋炒饭") }
        // The custom accessibility action moves 蛋炒饭 one place up, above 番茄炒蛋.
        compose.onNodeWithTag("recipe-${id("蛋炒饭")}").performCustomAccessibilityActionWithLabel("上移菜谱")
        compose.waitUntil(10_000) { listed() == listOf("牛肉面", "蛋炒饭", "番茄炒蛋") }
        // The order is the stored one.
        assertEquals(listOf("牛肉面", "蛋炒饭", "番茄炒蛋"), saved().recipes.sortedBy { it.recipe.sortOrder }.map { it.recipe.name })
    }

    @Test
    fun detailShowsItsSectionsMarksUsedOpensKitchenAndDeletes() {
        click("番茄炒蛋")
        listOf("最近做过：从未", "未分类", "快手", "预处理 —分钟 · 烹饪 10分钟", "鸡蛋", "2个", "番茄", "调料", "盐  少许", "做法").forEach { compose.reach(hasText(it, substring = true)).assertExists() }
        // Steps in their order: the list's items are keyed by step id.
        val index = compose.onNode(hasScrollToNodeAction() and !hasTestTag("mainPager")).fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
        val steps = saved().recipes.first { it.recipe.name == "番茄炒蛋" }.steps.associate { it.content to it.id }
        // The ids sort the other way round, so this passes only if the list follows the steps'
        // order and not their ids.
        assert(index(steps.getValue("番茄炒蛋 第一步")) < index(steps.getValue("番茄炒蛋 第二步")))
        click("生成制作单")
        shows("开始计时 01:30")
        // Opening the kitchen stamps lastUsedAt on the recipe.
        compose.waitUntil(10_000) { saved().recipes.first { it.recipe.name == "番茄炒蛋" }.recipe.lastUsedAt != null }
        click("返回")
        click("返回")
        click("最近使用")
        // 蛋炒饭, marked in the seed, plus 番茄炒蛋, just used.
        count(2)
        click("全部")
        click("番茄炒蛋")
        click("删除")
        shows("删除菜谱")
        click("确定")
        count(2)
        // The deleted recipe is kept in the trash.
        assertEquals(listOf("番茄炒蛋"), saved().trash.map { it.recipe.name })
    }

    @Test
    fun selectedRecipesAndTheDetailPageFillTheShoppingList() {
        click("选择")
        click("番茄炒蛋")
        click("蛋炒饭")
        click("将选中的 2 道菜加入购物清单")
        shows("选择要买的食材")
        click("完成")
        compose.waitUntil(10_000) { saved().shopping.size == 3 }
        // 鸡蛋 appears once, with both recipes as its sources, and the seasoning 盐 is not among the
        // three items.
        assertEquals(mapOf("鸡蛋" to setOf("番茄炒蛋", "蛋炒饭"), "番茄" to setOf("番茄炒蛋"), "米饭" to setOf("蛋炒饭")),
            saved().shopping.associate { it.name to it.sourceRecipeNames.toSet() })
        click("牛肉面")
        click("选购")
        click("完成")
        // 牛肉面 adds 牛肉 and 面条, bringing the list to five.
        compose.waitUntil(10_000) { saved().shopping.size == 5 }
        assertNotNull(saved().shopping.firstOrNull { it.name == "面条" })
    }
}
