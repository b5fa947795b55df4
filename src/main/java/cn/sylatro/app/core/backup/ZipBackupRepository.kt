/*
 * Backs up the recipe database and its cover images to a ZIP file at a content URI, and restores
 * the database from such a file. Export takes the shared mutex, reads all tables in one
 * transaction, writes the codec's JSON entries, then writes each referenced cover under its
 * relative path. Restore first extracts into a private cache folder, checking every entry's name
 * and size, then decodes the JSON and validates the images. Only then does it take the mutex, copy
 * the images under new names and replace every table in one transaction. A finally block removes
 * the cache folder, and also removes the copied images if the database was not replaced.
 */
package cn.sylatro.app.core.backup

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.room.withTransaction
import cn.sylatro.app.core.database.RecipeDatabase
import cn.sylatro.app.core.database.RecipeTag
import cn.sylatro.app.core.database.categoryPath
import cn.sylatro.app.core.database.newId
import cn.sylatro.app.core.files.ImageStore
import cn.sylatro.app.core.timer.TimerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The gate mutex keeps exports from overlapping the write phase of a restore, so an export never
 * reads half-replaced tables.
 */
class ZipBackupRepository(
    private val context: Context,
    private val db: RecipeDatabase,
    private val images: ImageStore,
    private val timer: TimerController,
    private val gate: Mutex,
) : BackupRepository {
    override suspend fun export(uri: Uri): Unit = withContext(Dispatchers.IO) {
        gate.withLock {
            val dao = db.dao()
            // Reading inside one transaction makes the recipes, categories, tags and shopping
            // lists one consistent snapshot.
            val data = db.withTransaction {
                BackupData(dao.recipes(), dao.categories(), dao.tags(), dao.shopping())
            }
            // Mode "wt" truncates the target, so an older, longer file leaves no trailing bytes
            // after the new archive.
            val stream = context.contentResolver.openOutputStream(uri, "wt") ?: error("无法写入备份文件")
            ZipOutputStream(stream.buffered()).use { zip ->
                BackupCodec.encode(data).forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
                }
                // distinct() writes a cover shared by several recipes only once; a second entry
                // with the same name would make ZipOutputStream throw ZipException.
                data.recipes.mapNotNull { it.recipe.coverPath }.distinct().forEach { relative ->
                    val file = images.file(relative)
                    require(file.isFile) { "封面图片缺失，请重新选择后备份" }
                    zip.putNextEntry(ZipEntry(relative)); file.inputStream().use { it.copyTo(zip) }; zip.closeEntry()
                }
            }
        }
    }

    override suspend fun restore(uri: Uri): Int = withContext(Dispatchers.IO) {
        // A fresh id per call keeps concurrent or leftover restores from sharing a folder.
        val work = File(context.cacheDir, "restore-${newId()}").also { it.mkdirs() }
        val placed = mutableListOf<File>()
        var restored = false
        try {
            val input = context.contentResolver.openInputStream(uri) ?: error("无法打开备份文件")
            val names = linkedSetOf<String>(); val json = mutableMapOf<String, String>(); var total = 0L
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    // add() returns false for a repeated name, so duplicate entries are rejected,
                    // and the entry count is capped.
                    if (!names.add(name) || names.size > 50_005) require(false) { "备份文件重复或过多" }
                    // Only the codec's own files and flat JPEG images are accepted.
                    if (entry.isDirectory ||
                        (name !in BackupCodec.names && !Regex("images/[a-zA-Z0-9_-]+\\.jpg").matches(name))
                    ) require(false) { "备份含非法路径或未知文件" }
                    val output = File(work, name).also { it.parentFile!!.mkdirs() }
                    var size = 0L
                    output.outputStream().use { out ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var read = zip.read(buffer)
                        while (read != -1) {
                            size += read; total += read
                            // Bytes are counted as they are decompressed, so a small compressed
                            // entry that expands is stopped mid-stream: 16 MiB per JSON entry, 32
                            // MiB per image, 256 MiB in total. For example, nine 30 MiB images
                            // fail partway through the ninth.
                            if (size > (if (name in BackupCodec.names) 16L * 1024 * 1024 else 32L * 1024 * 1024) || total > 256L * 1024 * 1024) require(false) { "备份超过大小限制（总计 256MB）" }
                            out.write(buffer, 0, read)
                            read = zip.read(buffer)
                        }
                    }
                    if (name in BackupCodec.names) json[name] = output.readText()
                    zip.closeEntry()
                }
            }
            val data = BackupCodec.decode(json)
            val refs = data.recipes.mapNotNull { it.recipe.coverPath }.distinct()
            // The archive must hold exactly the images referenced by the recipes.
            if (names.filter { it.startsWith("images/") }.toSet() != refs.toSet()) require(false) { "备份图片缺失或存在未关联图片" }
            // Each cover gets a new random name, so the copies never overwrite files already in
            // the image store.
            val remap = refs.associateWith { old ->
                val source = File(work, old); require(source.isFile) { "备份图片缺失" }
                // inJustDecodeBounds reads only the header, without allocating pixels; an
                // undecodable file leaves the width at -1 and fails the range check.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(source.path, bounds)
                require(bounds.outWidth in 1..10_000 && bounds.outHeight in 1..10_000 && bounds.outMimeType == "image/jpeg") { "备份图片无效" }
                "images/${newId()}.jpg"
            }
            // All validation above runs without the lock, which is held only while files and
            // tables are written.
            gate.withLock {
                remap.forEach { (old, new) ->
                    val destination = images.file(new).also { it.parentFile!!.mkdirs() }
                    placed += destination; File(work, old).copyTo(destination)
                }
                val dao = db.dao()
                db.withTransaction {
                    dao.clearTimer(); dao.clearRecipes(); dao.clearCategories(); dao.clearTags(); dao.clearShopping()
                    // Parents are inserted before their children.
                    data.categories.sortedBy { categoryPath(it.id, data.categories).split(" / ").size }.forEach { dao.putCategories(listOf(it)) }
                    dao.putTags(data.tags)
                    // getValue cannot miss here, because remap's keys are built from these same
                    // recipes' covers.
                    data.recipes.forEach { full -> dao.putRecipe(full.recipe.copy(coverPath = full.recipe.coverPath?.let { remap.getValue(it) })); dao.putIngredients(full.ingredients); dao.putSteps(full.steps); dao.putLinks(full.tags.map { RecipeTag(full.recipe.id, it.id) }) }
                    data.shopping.forEach { dao.putShopping(it) }
                }
                // This is set only after the transaction commits; if it throws, the finally block
                // deletes the images in placed.
                restored = true
                timer.cancelPlatformAlarm()
            }
            data.recipes.size
        } catch (error: ZipException) { throw IllegalArgumentException("备份压缩文件损坏或含非法路径", error) }
        catch (error: JSONException) { throw IllegalArgumentException("备份数据格式不完整或已损坏", error) } finally {
            // The copied images are kept only when the database now refers to them.
            if (!restored) placed.forEach { it.delete() }
            work.deleteRecursively()
        }
    }
}
