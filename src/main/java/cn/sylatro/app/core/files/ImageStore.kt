package cn.sylatro.app.core.files

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import cn.sylatro.app.core.database.newId
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cover images live under the app's files folder as images/<id>.jpg; recipes keep that relative
 * path. Previews are decoded with the longer side at most 800 px and kept in a small cache.
 */
class ImageStore(private val context: Context) {
    private val previews = LruCache<String, Bitmap>(32)

    fun file(relative: String): File = File(context.filesDir, relative)

    /** Copies a picked image as a JPEG under images/ and returns its relative path. */
    suspend fun import(uri: Uri): String = withContext(Dispatchers.IO) {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("无法读取所选图片")
        val relative = "images/${newId()}.jpg"
        val target = file(relative).also { it.parentFile!!.mkdirs() }
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        relative
    }

    fun cachedPreview(path: String): Bitmap? = previews.get(path)

    /** Null when the file is missing or can't be decoded. */
    suspend fun loadPreview(path: String): Bitmap? = withContext(Dispatchers.IO) {
        val source = file(path).path
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 800) sample *= 2
        BitmapFactory.decodeFile(source, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.also { previews.put(path, it) }
    }
}
