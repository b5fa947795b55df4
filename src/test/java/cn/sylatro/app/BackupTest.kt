/*
 * Exercises container.backup end to end: export writes a zip to a Uri, and restore reads one back.
 * restore returns a count, or throws IllegalArgumentException when it refuses an archive. The
 * first test empties the data between export and restore so it can see everything come back. The
 * other two feed hand-built archives and check that a refused restore leaves the stored data as it
 * was.
 */
package cn.sylatro.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives the Bitmap calls real pixels, so picture() writes real PNG bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    private val app = ApplicationProvider.getApplicationContext<RecipeApplication>()
    private val container = app.container
    private val repository = container.repository

    @After
    fun close() = container.db.close()

    /**
     * Writes a 40×30 PNG to picked.png in the cache and returns its file Uri;
     * archiveImagesMustBeTheRecipesCoversAndJpeg later reads that same file back as its PNG
     * replacement.
     */
    private fun picture(): Uri {
        val file = File(app.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun exportThenRestoreBringsEverythingBack() = runBlocking {
        val category = Category(name = "汤").also { repository.saveCategory(it) }
        val tag = Tag(name = "暖身").also { repository.saveTag(it) }
        val cover = container.images.import(picture())
        val recipe = Recipe(name = "罗宋汤", categoryId = category.id, coverPath = cover)
        repository.save(RecipeFull(recipe, listOf(RecipeIngredient(recipeId = recipe.id, name = "牛肉", amount = "300", unit = "克")), emptyList(), listOf(tag)))
        repository.saveItem(ShoppingItem(name = "洋葱", note = "两个"))
        val zip = Uri.fromFile(File(app.cacheDir, "backup.zip"))
        container.backup.export(zip)

        // All three kinds of data are removed, so anything found after the restore can only have
        // come from the archive.
        repository.delete(recipe.id)
        repository.removeCategory(category.id)
        repository.clearShopping(false)
        // The archive holds one recipe, and restore is expected to report 1.
        assertEquals(1, container.backup.restore(zip))

        val snapshot = repository.snapshot.first()
        val back = snapshot.recipes.single()
        // The restored recipe carries the original category id, so the category comes back under
        // its old id.
        assertEquals(listOf("罗宋汤", category.id, "牛肉"), listOf(back.recipe.name, back.recipe.categoryId, back.ingredients.single().name))
        assertEquals(listOf(tag), back.tags)
        assertEquals(listOf("洋葱" to "两个"), snapshot.shopping.map { it.name to it.note })
        // The cover comes back under a new name, with the same picture.
        assertTrue(back.recipe.coverPath != cover && container.images.file(back.recipe.coverPath!!).readBytes().contentEquals(container.images.file(cover).readBytes()))
    }

    @Test
    fun damagedOrForeignArchiveIsRefusedAndChangesNothing() = runBlocking {
        repository.saveItem(ShoppingItem(name = "葱"))
        val damaged = File(app.cacheDir, "damaged.zip").apply { writeText("not a zip") }
        val foreign = File(app.cacheDir, "foreign.zip")
        ZipOutputStream(foreign.outputStream()).use { it.putNextEntry(ZipEntry("notes.txt")); it.write(1); it.closeEntry() }
        val messages = listOf(damaged, foreign).map { file ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { container.backup.restore(Uri.fromFile(file)) } }.message
        }
        // The messages come in file order: the plain-text file gets the missing-data message, and
        // the zip holding only notes.txt gets the unknown-file message.
        assertEquals(listOf("备份缺少必要的数据文件", "备份含非法路径或未知文件"), messages)
        // The item saved before both attempts is still the only one, so neither refusal changed
        // the stored data.
        assertEquals(listOf("葱"), repository.snapshot.first().shopping.map { it.name })
    }

    @Test
    fun archiveImagesMustBeTheRecipesCoversAndJpeg() = runBlocking {
        val cover = container.images.import(picture())
        val recipe = Recipe(name = "罗宋汤", coverPath = cover)
        repository.save(RecipeFull(recipe, emptyList(), emptyList(), emptyList()))
        val zip = File(app.cacheDir, "backup.zip")
        container.backup.export(Uri.fromFile(zip))
        // The export's entries again, the cover left out or replaced by a PNG.
        fun variant(name: String, image: ByteArray?) = File(app.cacheDir, name).also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                ZipInputStream(zip.inputStream()).use { input ->
                    generateSequence { input.nextEntry }.forEach { entry ->
                        val bytes = if (entry.name == cover) image else input.readBytes()
                        // The cover entry is found by the name import returned. A null image drops
                        // that entry; every other entry is copied with readBytes, which stops at
                        // the end of the current entry.
                        bytes?.let { out.putNextEntry(ZipEntry(entry.name)); out.write(it) }
                    }
                }
            }
        }
        val messages = listOf(variant("missing.zip", null), variant("png.zip", File(app.cacheDir, "picked.png").readBytes())).map { file ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { container.backup.restore(Uri.fromFile(file)) } }.message
        }
        // missing.zip lacks the cover and png.zip holds PNG bytes in its place, so each is refused
        // with its own message.
        assertEquals(listOf("备份图片缺失或存在未关联图片", "备份图片无效"), messages)
        // After both refusals the recipe still points at its original cover.
        assertEquals(cover, repository.snapshot.first().recipes.single().recipe.coverPath)
    }
}
