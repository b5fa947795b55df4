/*
 * Tests the update code without a device: parseReleases and compareVersions on a hand-written
 * feed, mirrorBase on mirror addresses, and UpdateTransfer downloading from a local HTTP server.
 * The server and the expected Release share one 300,000-byte array and its SHA-256, so a
 * byte-exact download also exercises the checksum. Every Range header the server receives lands in
 * requests, showing where each source resumed.
 */
package cn.sylatro.app

import cn.sylatro.app.core.update.DownloadSource
import cn.sylatro.app.core.update.Release
import cn.sylatro.app.core.update.UpdateTransfer
import cn.sylatro.app.core.update.compareVersions
import cn.sylatro.app.core.update.mirrorBase
import cn.sylatro.app.core.update.parseReleases
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A release asset's file name, as parseReleases requires it. */
internal fun packageFile(version: String) = "CoveRecipe-$version.apk"

class UpdateTest {
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * The last argument is the preview flag, false here; the feed test expects it true for a
     * prerelease.
     */
    private val release = Release("1.6.0", "v1.6.0", packageFile("1.6.0"), apk.size.toLong(), sha, false)
    private val requests = mutableListOf<String?>()

    /** Serves the package at /good/ with Range support; /missing/ answers 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range").also { requests += it }
            if (!exchange.requestURI.path.startsWith("/good/")) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // Only the open-ended form is parsed: 'bytes=100000-' gives from = 100000, so the
                // reply is 206 with 200,000 bytes and 'Content-Range: bytes 100000-299999/300000'.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
                exchange.sendResponseHeaders(if (range != null) 206 else 200, (apk.size - from).toLong())
                exchange.responseBody.use { it.write(apk, from, apk.size - from) }
            }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * connect asks for a Range only when the offset is above zero, so a download into an empty
     * file sends no Range header.
     */
    private val transfer = UpdateTransfer(connect = { url, offset ->
        (URL(url).openConnection() as HttpURLConnection).apply { if (offset > 0) setRequestProperty("Range", "bytes=$offset-") }
    })

    @After
    fun stop() = server.stop(0)

    private fun asset(name: String, digest: String = "sha256:$sha", size: Int = apk.size) =
        """{"name": "$name", "size": $size, "digest": "$digest", "state": "uploaded"}"""

    @Test
    fun releaseFeedKeepsTheNewestCompleteRelease() {
        val feed = """[
            {"tag_name": "v1.10.0", "draft": true, "assets": [${asset(packageFile("1.10.0"))}]},
            {"tag_name": "v1.9.0", "assets": [${asset(packageFile("1.9.0"), digest = "sha256:abc")}]},
            {"tag_name": "nightly", "assets": [${asset(packageFile("nightly"))}]},
            {"tag_name": "v1.6.0", "prerelease": true, "assets": [${asset("other.apk")}, ${asset(packageFile("1.6.0"))}]},
            {"tag_name": "v1.5.10", "assets": [${asset(packageFile("1.5.10"))}]}
        ]"""
        // v1.6.0 is expected because v1.10.0 is a draft, v1.9.0's digest is only 'sha256:abc',
        // 'nightly' carries no version and v1.5.10 is older; its prerelease flag becomes preview =
        // true and its other.apk asset is passed over.
        assertEquals(release.copy(preview = true), parseReleases(feed))
        // A matching asset of size 0 makes the whole parse fail with IOException rather than being
        // skipped.
        assertThrows(IOException::class.java) { parseReleases("""[{"tag_name": "v2.0", "assets": [${asset(packageFile("2.0"), size = 0)}]}]""") }
        // Parts compare as numbers: 10 beats 9 in the second part, though '1.10.0' sorts before
        // '1.9.9' as text.
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0 && compareVersions("1.5.2", "1.5.2") == 0)
    }

    @Test
    fun mirrorMustBeAnHttpsFolder() {
        // Spaces are trimmed and a missing trailing slash is added; blank input gives an empty
        // string, while plain http, a user name or a query string is rejected.
        assertEquals("https://updates.local/app/", mirrorBase(" https://updates.local/app/ "))
        assertEquals("https://updates.local/app/", mirrorBase("https://updates.local/app"))
        assertEquals("", mirrorBase(" "))
        listOf("http://updates.local/app", "https://user@updates.local/", "https://updates.local/?a=1").forEach {
            assertThrows(IllegalArgumentException::class.java) { mirrorBase(it) }
        }
    }

    @Test
    fun downloadSwitchesSourceResumesAndVerifies() {
        // The part file starts with the first 100,000 bytes of the package, as if an earlier
        // download had stopped there.
        val part = File.createTempFile("update", ".part").apply { writeBytes(apk.copyOf(100_000)) }
        val notes = mutableListOf<String>()
        transfer.download(release, listOf(DownloadSource("坏源", "$base/missing/a.apk"), DownloadSource("好源", "$base/good/a.apk")), part, {}) { notes += it.note }
        assertArrayEquals(apk, part.readBytes())
        // The second source continued from the part's length, after the first one failed.
        assertEquals(listOf("bytes=100000-", "bytes=100000-"), requests)
        assertEquals("坏源：HTTP 404", notes.last())
        part.delete()
    }

    @Test
    fun wrongChecksumFailsAndDropsTheFile() {
        val part = File.createTempFile("update", ".part").apply { delete() }
        val error = assertThrows(IOException::class.java) {
            transfer.download(release.copy(sha256 = "0".repeat(64)), listOf(DownloadSource("好源", "$base/good/a.apk")), part, {}) {}
        }
        // The checksum failure arrives as the cause of the thrown IOException, and the partial
        // file is removed.
        assertEquals("文件校验失败", error.cause!!.message)
        assertFalse(part.exists())
    }
}
