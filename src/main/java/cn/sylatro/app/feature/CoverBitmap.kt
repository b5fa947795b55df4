package cn.sylatro.app.feature

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cn.sylatro.app.core.files.ImageStore

// Reads the image size first, then decodes with a power-of-two sample size so the longer side stays at most 800 px.
internal suspend fun decodeCoverBitmap(
    path: String?,
    images: ImageStore,
): ImageBitmap? {
    // A null path means no cover, so nothing is decoded.
    if (path == null) return null
    // Any failure, such as a missing or unreadable file, yields null instead of throwing.
    return runCatching {
        val file = images.file(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inSampleSize = 1
            // 3000x2000 gives 3000, 1500, 750, so 4; 1600 stops at 2. Failed bounds report -1,
            // keeping 1.
            while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > 800) inSampleSize *= 2
        }
        BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
    }.getOrNull()
}
