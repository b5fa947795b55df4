/*
 * Finds the newest installable release and lists where to fetch it. latestRelease tries feed
 * addresses in turn through readRelease. readRelease opens each one with openHttps, reads at most
 * 4 MiB and passes the JSON to parseReleases, and the first feed that yields a Release wins. A
 * mirror from mirrorBase is tried first, for the feed and, through sources, for the package.
 * checkActive is polled between feeds and read chunks so a caller can abort by throwing.
 */
package cn.sylatro.app.core.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray

const val REPOSITORY = "sample-team/sample-app"

const val RELEASE_API = "https://api.github.com/repos/$REPOSITORY/releases"

const val ACCELERATOR = "https://ghfast.top/"

/**
 * 200 MiB, that is 209,715,200 bytes; parseReleases rejects assets above this or of size zero.
 */
const val MAX_APK = 200L * 1024 * 1024

/**
 * Compares dotted versions part by part as integers, so 1.10 ranks above 1.9 because 10 > 9.
 * Callers must pass only digit groups, since toInt throws otherwise.
 */
fun compareVersions(a: String, b: String): Int {
    val left = a.split('.').map { it.toInt() }
    val right = b.split('.').map { it.toInt() }
    return left.zip(right).firstNotNullOfOrNull { (x, y) -> if (x != y) x.compareTo(y) else null } ?: 0
}

/**
 * Returns the one highest-versioned qualifying asset across all non-draft releases, and throws
 * IOException when none qualifies.
 */
fun parseReleases(json: String): Release {
    val releases = JSONArray(json)
    return (0 until releases.length()).flatMap { index ->
        val release = releases.getJSONObject(index)
        if (release.optBoolean("draft")) return@flatMap emptyList<Release>()
        val tag = release.optString("tag_name")
        val version = tag.removePrefix("v")
        // Tags must be dot-separated digits after an optional leading v, which keeps
        // compareVersions from failing on toInt.
        if (!Regex("\\d+(\\.\\d+)*").matches(version)) return@flatMap emptyList<Release>()
        val assets = release.optJSONArray("assets") ?: return@flatMap emptyList<Release>()
        (0 until assets.length()).mapNotNull { assetIndex ->
            val asset = assets.getJSONObject(assetIndex)
            val file = asset.optString("name")
            val size = asset.optLong("size")
            // Stripping the sha256: prefix and lowercasing lets the 64-hex check below also accept
            // uppercase digests.
            val sha256 = asset.optString("digest").removePrefix("sha256:").lowercase(Locale.ROOT)
            // An asset counts only if its name carries this exact version, it is 1 byte to MAX_APK
            // long, its hash is well-formed and its upload finished.
            if (
                file == "CoveRecipe-$version.apk" &&
                size in 1..MAX_APK &&
                Regex("[0-9a-f]{64}").matches(sha256) &&
                asset.optString("state") == "uploaded"
            ) {
                Release(version, tag, file, size, sha256, release.optBoolean("prerelease"))
            } else null
        }
    }.maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
        ?: throw IOException("没有找到附带校验值的安装包")
}

/**
 * Blank input means no mirror and yields the empty string. Otherwise trailing slashes collapse to
 * exactly one, so file names can be appended directly.
 */
fun mirrorBase(input: String): String {
    if (input.isBlank()) return ""
    val value = input.trim()
    val url = URI(value)
    if (!url.scheme.equals("https", true) || url.host.isNullOrBlank() || url.userInfo != null || url.query != null || url.fragment != null) throw IllegalArgumentException("请输入 HTTPS 下载目录")
    return "${url.toASCIIString().trimEnd('/')}/"
}

/**
 * Lists addresses in trial order: the mirror copy when a mirror is set, then the direct release
 * URL, then that URL behind the accelerator prefix.
 */
fun Release.sources(mirror: String): List<DownloadSource> {
    return buildList {
        if (mirror.isNotEmpty()) add(DownloadSource("", "$mirror$file"))
        add(DownloadSource("", url))
        add(DownloadSource("", "$ACCELERATOR$url"))
    }
}

// Follows redirects by hand so that every hop has to stay on HTTPS.
fun openHttps(address: String, offset: Long = 0): HttpURLConnection {
    var current = URL(address)
    // Allows at most six requests; a sixth redirect response ends the loop and throws.
    repeat(6) {
        if (current.protocol != "https" || current.userInfo != null) throw IOException("来源地址无效")
        val connection = (current.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "CoveRecipe-Android")
            // A positive offset requests the rest of the file from that byte, and every redirect
            // hop repeats the same range.
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
        }
        try {
            val code = connection.responseCode
            // Any non-redirect status, errors included, is returned still open for the caller to
            // check and disconnect.
            if (code !in listOf(301, 302, 303, 307, 308)) return connection
            val location = connection.getHeaderField("Location") ?: throw IOException("无效的重定向")
            // Resolving against the current URL handles relative Location headers; the next pass
            // re-checks the scheme.
            current = URL(current, location)
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
        connection.disconnect()
    }
    throw IOException("来源重定向次数过多")
}

/**
 * Returns the first Release any source yields; read defaults to readRelease and can be replaced.
 */
fun latestRelease(mirror: String, read: (String, () -> Unit) -> Release = ::readRelease, checkActive: () -> Unit): Release {
    val candidates = buildList {
        if (mirror.isNotEmpty()) add("${mirror}releases.json")
        add("$RELEASE_API?per_page=100")
        add("${ACCELERATOR}https://github.com/$REPOSITORY/releases/latest/download/releases.json")
        add("https://cdn.jsdelivr.net/gh/$REPOSITORY@main/updates/releases.json")
    }
    var failure: Exception? = null
    candidates.forEach { source ->
        checkActive()
        // Cancellation propagates at once, while any other failure moves to the next source; only
        // the last failure becomes the cause.
        try { return read(source, checkActive) } catch (e: CancellationException) { throw e } catch (e: Exception) { failure = e }
    }
    throw IOException("无法检查更新，请稍后重试。", failure)
}

/**
 * Accepts only HTTP 200, buffers the body in memory, decodes it as UTF-8 and always disconnects.
 */
private fun readRelease(source: String, checkActive: () -> Unit): Release {
    val connection = openHttps(source)
    try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        connection.inputStream.use { input ->
            while (true) {
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                // The check comes before writing, so exactly 4,194,304 bytes pass and one more
                // byte fails.
                if (output.size() + read > 4 * 1024 * 1024) throw IOException("发布列表过大")
                output.write(buffer, 0, read)
            }
        }
        return parseReleases(output.toString(Charsets.UTF_8.name()))
    } finally {
        connection.disconnect()
    }
}
