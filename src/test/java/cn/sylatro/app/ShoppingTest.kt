package cn.sylatro.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: on a wider screen Robolectric measures a dialog window at two widths on every layout
// pass, so a dialog holding a text field never gets idle.
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class ShoppingTest {
    private val container = ApplicationProvider.getApplicationContext<RecipeApplication>().container

    // Saved before the activity starts: a runBlocking on the main thread while the app runs would
    // wait on the gate that the app's timer reconcile holds until the main thread is free.
    @get:Rule(order = 0)
    val recipes = object : ExternalResource() {
        override fun before() = runBlocking {
            container.repository.save(recipe("番茄炒蛋", "鸡蛋" to false, "番茄" to false, "盐" to true))
            container.repository.save(recipe("蛋炒饭", "鸡蛋" to false, "米饭" to false))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun close() = container.db.close()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shows(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    private fun gone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun box(row: Int) = compose.onAllNodes(isToggleable())[row]
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun undoShown() = compose.onAllNodesWithTag("undoShoppingDelete").fetchSemanticsNodes().isNotEmpty()

    private fun recipe(name: String, vararg ingredients: Pair<String, Boolean>) = Recipe(name = name).let { recipe ->
        RecipeFull(recipe, ingredients.map { (n, s) -> RecipeIngredient(recipeId = recipe.id, name = n, isSeasoning = s) }, emptyList(), emptyList())
    }

    @Test
    fun shoppingListFromStart() {
        compose.onNodeWithTag("nav-shopping").performClick()
        // Add, with an empty name and a name already listed refused.
        compose.onNodeWithTag("addShopping").performClick()
        field("食材名称").performTextInput("番茄")
        field("采购备注（可选）").performTextInput("要熟的")
        tap("保存")
        gone("保存")
        shows("要熟的")
        compose.onNodeWithTag("addShopping").performClick()
        tap("保存")
        shows("请填写食材名称")
        field("食材名称").performTextInput(" 番茄 ")
        tap("保存")
        shows("清单中已有同名食材，请编辑已有项目")
        tap("取消")
        gone("保存")
        // Edit by tapping the row.
        tap("番茄")
        shows("编辑食材")
        field("食材名称").performTextReplacement("鸡蛋")
        field("要熟的").performTextReplacement("一盒")
        tap("保存")
        gone("保存")
        shows("一盒")
        // Tick bought, hide and show the bought section.
        box(0).performClick()
        shows("待买 0 项 · 已买 1 项")
        tap("收起")
        gone("一盒")
        tap("展开")
        shows("一盒")
        // From recipes: both recipes, then their ingredients (salt added, rice left out).
        tap("从菜谱添加")
        tap("番茄炒蛋")
        tap("蛋炒饭")
        tap("完成")
        shows("选择要买的食材")
        tap("盐")
        tap("米饭")
        tap("完成")
        shows("来自：番茄炒蛋、蛋炒饭")
        shows("已加入清单，其中 1 项恢复为待买")
        shows("待买 3 项 · 已买 0 项")
        assertEquals(2, count("来自：番茄炒蛋"))
        assertEquals(0, count("米饭"))
        compose.picture("shopping")
        // Untick.
        box(1).performClick()
        shows("待买 2 项 · 已买 1 项")
        compose.mainClock.advanceTimeBy(4_000) // the notice closes
        box(2).performClick()
        shows("待买 3 项 · 已买 0 项")
        // Delete; undo works within 7 seconds and not after.
        val looper = shadowOf(Looper.getMainLooper())
        compose.onNodeWithContentDescription("删除盐").performClick()
        compose.waitUntil(10_000) { undoShown() }
        gone("盐")
        looper.idleFor(Duration.ofMillis(6_900))
        compose.onNodeWithTag("undoShoppingDelete").performClick()
        shows("盐")
        compose.onNodeWithContentDescription("删除盐").performClick()
        compose.waitUntil(10_000) { undoShown() }
        looper.idleFor(Duration.ofSeconds(7))
        compose.waitUntil(10_000) { !undoShown() }
        shows("待买 2 项 · 已买 0 项")
        // Clear after confirming.
        tap("清空")
        tap("确定")
        shows("待买 0 项 · 已买 0 项")
        gone("鸡蛋")
    }
}
