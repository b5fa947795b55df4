package cn.sylatro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag
import cn.sylatro.app.feature.displayDate
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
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

/** Categories and tags, the trash and the backup, each driven from the settings sheet. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: wider, a dialog holding a text field never gets idle.
@Config(qualifiers = "w320dp-h800dp")
class SettingsTest {
    private val app = ApplicationProvider.getApplicationContext<RecipeApplication>()
    private val container = app.container
    private val meat = Category(name = "肉")
    private val rice = Tag(name = "下饭")
    private val pork = recipe("红烧肉", meat.id, listOf(rice))
    private val fish = recipe("清蒸鱼", null, emptyList())
    private val salad = recipe("凉拌菜", null, emptyList())
    private lateinit var cover: String

    private fun recipe(name: String, category: String?, tags: List<Tag>) = Recipe(name = name, categoryId = category).let { r ->
        RecipeFull(r, listOf(RecipeIngredient(recipeId = r.id, name = "$name 料")), listOf(RecipeStep(recipeId = r.id, content = "$name 做")), tags)
    }

    // Saved before the activity starts: a runBlocking on the main thread while the app runs would
    // wait on the gate that the app's timer reconcile holds until the main thread is free.
    // 红烧肉 (with a cover, in 肉, tagged 下饭) is listed; 清蒸鱼 and 凉拌菜 are in the trash.
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            val repository = container.repository
            repository.saveCategory(meat)
            repository.saveTag(rice)
            val picture = File(app.cacheDir, "cover.png")
            picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            cover = container.images.import(Uri.fromFile(picture))
            listOf(pork.copy(recipe = pork.recipe.copy(coverPath = cover)), fish, salad).forEach { repository.save(it) }
            listOf(fish, salad).forEach { repository.delete(it.recipe.id) }
            repository.saveItem(ShoppingItem(name = "葱", note = "一把"))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun close() = container.db.close()

    private fun saved() = compose.waitForIdle().let { runBlocking { container.repository.snapshot.first() } }

    private fun click(text: String) = compose.reach(hasText(text)).performClick()
    private fun field(label: String) = compose.reach(hasText(label) and hasSetTextAction())
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun delete(name: String) = compose.reach(hasContentDescription("删除") and hasParent(hasText(name))).performClick()

    /** Opens the category dialog (a new one, a row's, or none when open), fills it and saves. */
    private fun category(name: String, parent: String? = null, open: String? = "新增分类") {
        open?.let(::click)
        field("分类名称").performTextReplacement(name)
        // The picker's rows, unlike the page's, hold no delete button.
        parent?.let { compose.reach(hasText("上级分类：", substring = true)).performClick(); compose.reach(hasText(it) and !hasAnyChild(hasContentDescription("删除"))).performClick() }
        click("保存")
    }

    private fun tag(name: String, open: String = "新增标签") {
        click(open)
        field("标签名称").performTextReplacement(name)
        click("保存")
    }

    @Test
    fun categoriesAndTags() {
        compose.onNodeWithTag("nav-settings").performClick()
        click("分类与标签")
        category("家常")
        gone("保存")
        category("炒菜", "家常")
        gone("保存")
        category("快炒", "家常 / 炒菜")
        gone("保存")
        // Refused in the dialog, which stays open: a fourth level, a blank name, a name taken on that level.
        category("小炒", "家常 / 炒菜 / 快炒")
        shows("分类最多三级")
        category("", open = null)
        shows("名称不能为空")
        category("家常", "全部分类", open = null)
        shows("该层级已有同名分类")
        click("取消")
        gone("保存")
        // Renamed, then re-parented with its child: the rows follow the paths.
        category("爆炒", open = "快炒")
        gone("保存")
        category("炒菜", "肉", open = "炒菜")
        gone("保存")
        fun rows(vararg names: String) = compose.waitUntil(10_000) { names.sortedBy { compose.onNode(hasText(it)).fetchSemanticsNode().positionInRoot.y } == names.toList() }
        rows("家常", "肉", "炒菜", "爆炒")
        // Deleted as the confirm says: its child moves up, its recipe becomes uncategorised.
        delete("肉")
        shows("“肉”中的菜谱将改为未分类，直属子分类提升一级；菜谱不会删除。")
        click("确定")
        gone("肉")
        rows("家常", "炒菜", "爆炒")
        assertEquals(compose.onNode(hasText("家常")).fetchSemanticsNode().positionInRoot.x, compose.onNode(hasText("炒菜")).fetchSemanticsNode().positionInRoot.x)
        // Tags: created, a duplicate refused, renamed, and one deleted off its recipe.
        tag("家宴")
        gone("保存")
        tag("下饭")
        shows("已有同名标签")
        click("取消")
        tag("宴客", open = "家宴")
        gone("保存")
        delete("下饭")
        shows("删除“下饭”及菜谱关联，菜谱不会删除。")
        click("确定")
        gone("下饭")
        compose.picture("taxonomy")
        val stored = saved()
        assertEquals(listOf("宴客"), stored.tags.map { it.name })
        assertEquals(setOf("家常" to null, "炒菜" to null, "爆炒" to "炒菜"), stored.categories.map { c -> c.name to stored.categories.find { it.id == c.parentId }?.name }.toSet())
        val left = stored.recipes.first { it.recipe.id == pork.recipe.id }
        assertEquals(listOf(null, 0), listOf(left.recipe.categoryId, left.tags.size))
        click("返回")
        compose.onNodeWithTag("nav-recipes").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("recipe-${pork.recipe.id}") and hasText("未分类")).fetchSemanticsNodes().isNotEmpty() }
        compose.picture("recipes")
    }

    @Test
    fun trashRestoresAndPurges() {
        compose.onNodeWithTag("nav-settings").performClick()
        click("回收站")
        val deleted = saved().trash.associate { it.recipe.name to it.recipe.deletedAt!!.displayDate() }
        deleted.forEach { (name, time) -> compose.reach(hasText(name) and hasAnySibling(hasText("删除时间 $time"))).assertExists() }
        compose.picture("trash")
        compose.reach(hasText("恢复") and hasAnySibling(hasText("清蒸鱼"))).performClick()
        gone("清蒸鱼")
        compose.reach(hasContentDescription("永久删除") and hasAnySibling(hasText("凉拌菜"))).performClick()
        shows("永久删除“凉拌菜”及其食材和步骤？此操作无法撤销。")
        click("确定")
        shows("回收站是空的")
        assertEquals(setOf(pork.recipe.id, fish.recipe.id), saved().recipes.map { it.recipe.id }.toSet())
        // Its ingredients and steps went with it.
        val rows = container.db.openHelper.readableDatabase.query("SELECT recipeId FROM recipe_ingredients UNION ALL SELECT recipeId FROM recipe_steps")
        val owners = rows.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        assertEquals(listOf(fish, fish, pork, pork).map { it.recipe.id }.sorted(), owners.sorted())
        click("返回")
        compose.onNodeWithTag("nav-recipes").performClick()
        shows("清蒸鱼")
    }

    /** Answers the document picker that the last tap opened with a file. */
    private fun pick(file: File) {
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Waits for a notice, then lets its snackbar time out so the next one can show. */
    private fun notice(text: String) {
        shows(text)
        compose.mainClock.advanceTimeBy(10_000)
    }

    @Test
    fun backupExportsAndRestoresAndRefusesBadArchives() {
        val picture = container.images.file(cover).readBytes()
        compose.onNodeWithTag("nav-settings").performClick()
        val zip = File(app.cacheDir, "backup.zip")
        click("导出备份")
        pick(zip)
        notice("备份导出成功")
        // The data changes meanwhile, off the main thread, and the cover file is lost.
        val change = CoroutineScope(Dispatchers.IO).launch {
            val repository = container.repository
            repository.delete(pork.recipe.id)
            repository.removeCategory(meat.id)
            repository.removeTag(rice.id)
            repository.clearShopping(false)
            repository.save(recipe("蛋羹", null, emptyList()))
        }
        compose.waitUntil(10_000) { compose.waitForIdle(); change.isCompleted }
        container.images.file(cover).delete()
        val changed = saved()
        // A damaged archive (one entry's checksum broken) and one with an unknown file are refused.
        val bytes = zip.readBytes()
        val descriptor = (0 until bytes.size - 4).first { i -> listOf(0x50, 0x4b, 7, 8).withIndex().all { bytes[i + it.index].toInt() == it.value } }
        bytes[descriptor + 4]++
        val damaged = File(app.cacheDir, "damaged.zip").apply { writeBytes(bytes) }
        val foreign = File(app.cacheDir, "foreign.zip")
        ZipOutputStream(foreign.outputStream()).use { out ->
            ZipInputStream(zip.inputStream()).use { input ->
                generateSequence { input.nextEntry }.forEach { out.putNextEntry(ZipEntry(it.name)); input.copyTo(out) }
            }
            out.putNextEntry(ZipEntry("notes.txt")); out.write(1)
        }
        mapOf(damaged to "备份压缩文件损坏或含非法路径", foreign to "备份含非法路径或未知文件").forEach { (file, message) ->
            click("从备份恢复")
            pick(file)
            notice(message)
        }
        assertEquals(changed, saved())
        // The real one brings everything back, and the deck turns to the recipes.
        click("从备份恢复")
        pick(zip)
        notice("已恢复 3 道菜谱及购物清单")
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("recipe-${pork.recipe.id}") and hasText("肉")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nav-recipes").assertIsSelected()
        compose.picture("restored")
        val back = saved()
        assertEquals(listOf("红烧肉"), back.recipes.map { it.recipe.name })
        assertEquals(setOf("清蒸鱼", "凉拌菜"), back.trash.map { it.recipe.name }.toSet())
        assertEquals(listOf(listOf(meat), listOf(rice), listOf(rice)), listOf(back.categories, back.tags, back.recipes.single().tags))
        assertEquals(listOf("葱" to "一把"), back.shopping.map { it.name to it.note })
        assert(container.images.file(back.recipes.single().recipe.coverPath!!).readBytes().contentEquals(picture))
    }
}
