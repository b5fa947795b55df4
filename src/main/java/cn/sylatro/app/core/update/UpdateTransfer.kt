/*
 * Downloads a release into a partial file, trying each source in order and resuming from whatever
 * bytes the file already holds. For each source, download calls transferFile to fetch the missing
 * bytes, then hashes the whole file with SHA-256 and returns on a match. An IOException moves on
 * to the next source, and its text is passed into later progress reports. When every source has
 * failed, the last error is thrown wrapped.
 */
package cn.sylatro.app.core.update

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * connect gets the URL and the byte offset to resume from; the default clock uses System.nanoTime,
 * so wall-clock changes do not skew speed.
 */
class UpdateTransfer(
    private val connect: (String, Long) -> HttpURLConnection = ::openHttps,
    private val millis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    fun download(
        release: Release,
        sources: List<DownloadSource>,
        part: File,
        checkActive: () -> Unit,
        report: (TransferProgress) -> Unit,
    ) {
        var reason = ""
        var failure: Exception? = null
        sources.forEachIndexed { index, source ->
            checkActive()
            try {
                // hasNext is false only for the last source, so only a source with a successor can
                // be dropped for being slow.
                transferFile(release, source, part, hasNext = index < sources.lastIndex, reason, checkActive, report)
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(part).buffered().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    while (true) {
                        checkActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Matches lowercase hex of the digest against release.sha256, ignoring case.
                if (digest.digest().joinToString("") { "%02x".format(it) }
                        .equals(release.sha256, ignoreCase = true)
                ) return
                // A wrong hash deletes the part, so the next source starts from zero instead of
                // resuming corrupt bytes.
                part.delete()
                throw IOException("文件校验失败")
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                failure = error
                reason = "${source.title}：${error.localizedMessage ?: "连接失败"}"
                // A full-length file that failed is discarded, while a shorter one is kept so the
                // next source resumes from its length.
                if (part.length() >= release.size) part.delete()
            }
        }
        // Only the last source's error is carried. An empty sources list reaches here at once with
        // an empty reason.
        throw IOException("下载未完成：$reason", failure)
    }

    private fun transferFile(
        release: Release,
        source: DownloadSource,
        part: File,
        hasNext: Boolean,
        reason: String,
        checkActive: () -> Unit,
        report: (TransferProgress) -> Unit,
    ) {
        var offset = part.length()
        report(TransferProgress(source.title, offset, 0L, reason))
        val connection = connect(source.url, offset)
        try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_PARTIAL -> {
                    val header = connection.getHeaderField("Content-Range")
                    // The server must confirm exactly the requested range; for offset 400 and size
                    // 1000 it must send "bytes 400-999/1000".
                    if (header != "bytes $offset-${release.size - 1}/${release.size}") throw IOException("续传位置不匹配")
                }

                // A 200 means the range was ignored, so writing restarts at 0 and setLength below
                // drops the old bytes.
                HttpURLConnection.HTTP_OK -> offset = 0L
                else -> throw IOException("HTTP ${connection.responseCode}")
            }
            RandomAccessFile(part, "rw").use { file ->
                file.setLength(offset)
                file.seek(offset)
                var lastUpdate = millis()
                // Speed is measured over a window that restarts every 8 seconds.
                var windowStart = lastUpdate
                var lastBytes = offset
                connection.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    while (true) {
                        checkActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        offset += read
                        if (offset > release.size) throw IOException("文件大小不符")
                        file.write(buffer, 0, read)
                        val now = millis()
                        val elapsed = (now - windowStart).coerceAtLeast(1)
                        // Bytes per second within the current window; 524288 bytes over 2000 ms
                        // gives 262144.
                        val speed = (offset - lastBytes) * 1_000 / elapsed
                        // Reports at most every 250 ms, plus once when the last byte arrives.
                        if (now - lastUpdate >= 250 || offset == release.size) {
                            report(TransferProgress(source.title, offset, speed, reason))
                            lastUpdate = now
                        }
                        if (elapsed >= 8_000) {
                            // The throw makes download switch sources while keeping the bytes
                            // already written.
                            if (hasNext && offset < release.size && speed < 128 * 1024) throw IOException("持续慢速，正在换源")
                            windowStart = now
                            lastBytes = offset
                        }
                    }
                }
            }
            // A stream that ends before release.size fails here.
            if (offset != release.size) throw IOException("传输中断")
        } finally {
            connection.disconnect()
        }
    }
}
