/*
 * Runs the version page end to end: ReleaseServer serves a 1.5.2 and a 1.6.0 package over HTTPS
 * from a temporary folder, and the app checks, downloads, verifies and hands the package to the
 * installer. The signing rule runs before the compose rule launches MainActivity, and start()
 * installs a trust store and proxy selector that stop() puts back. The proxy selector doubles as a
 * probe, recording hosts and holding the first package download so its progress can be read.
 */
package cn.sylatro.app

import ReleaseServer
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.update.VersionViewModel
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The version page against stubs/ReleaseServer.java, started here on a free port with a fresh
 * localhost certificate that the test trusts. Robolectric cannot read a package file (its
 * getPackageArchiveInfo gives null), so what a package holds is told to its package manager.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VersionTest {
    private val app = ApplicationProvider.getApplicationContext<RecipeApplication>()
    private val manager = shadowOf(app.packageManager)

    /**
     * The installed app's signer, set before the activity reads the installed package. Lifecycle's
     * factory keeps the first application it saw; a JVM that ran other Robolectric tests would hand
     * the screen's model theirs, so it is dropped.
     */
    @get:Rule(order = 0)
    val signed = object : ExternalResource() {
        override fun before() {
            // Later packages are checked against this signer: the tests' archives reuse 0102 to
            // pass and 0a0b to fail.
            manager.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("0102")
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The keystore sits beside the served folder rather than in it, and both are removed in
     * stop().
     */
    private val folder = Files.createTempDirectory("releases").toFile()
    private val keystore = File(folder.parentFile, "${folder.name}.p12")
    /**
     * The process-wide SSL socket factory and proxy selector are saved so stop() can restore them
     * for other tests.
     */
    private val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val proxies = ProxySelector.getDefault()
    /**
     * Filled from download threads through the proxy selector, so it is touched only under its own
     * lock.
     */
    private val hosts = mutableSetOf<String>()
    /**
     * One count: the first package connection waits on it, and once it is counted down every later
     * wait passes at once.
     */
    private val gate = CountDownLatch(1)
    private lateinit var server: com.sun.net.httpserver.HttpsServer
    private val base get() = "https://localhost:${server.address.port}/"
    private val download get() = File(app.cacheDir, "updates/" + packageFile("1.6.0"))

    @Before
    fun start() {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // keytool from the running JDK makes a self-signed RSA key for localhost in a PKCS12
        // store; a non-zero exit fails the test before any server starts.
        assertEquals(0, ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", "changeit").start().waitFor())
        server = ReleaseServer.start(folder, 0, keystore, "changeit".toCharArray())
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } })
        // The trust managers come only from the server's own keystore, so with the default factory
        // replaced, HttpsURLConnection accepts that self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        // Every connection asks the proxy selector first: it records each host, and holds the
        // first package download until the test has seen its progress.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                synchronized(hosts) { hosts += uri.host }
                // Waits at most 15 seconds, so a test that never counts the gate down still
                // finishes.
                if (uri.path.endsWith(".apk")) gate.await(15, TimeUnit.SECONDS)
                return listOf(Proxy.NO_PROXY)
            }
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) {}
        })
        // A 1000-byte 1.5.2 and a 300,000-byte 1.6.0 in the same byte pattern as UpdateTest; the
        // feed lists both.
        File(folder, packageFile("1.5.2")).writeBytes(ByteArray(1000))
        File(folder, packageFile("1.6.0")).writeBytes(ByteArray(300_000) { (it % 251).toByte() })
    }

    @After
    fun stop() {
        gate.countDown()
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(factory)
        ProxySelector.setDefault(proxies)
        folder.deleteRecursively()
        keystore.delete()
        app.container.db.close()
    }

    private fun signing(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    /**
     * Package details the manager reports for a file; only name, version code and signer vary
     * between the tests' archives.
     */
    private fun archive(name: String, code: Long, signer: String) = PackageInfo().apply {
        packageName = name
        versionName = "1.6.0"
        longVersionCode = code
        signingInfo = signing(signer)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls the semantics tree for up to 15 s; substring lets a fragment such as a progress
     * reading match.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The model's work resumes on the main looper, which Robolectric runs only when idled. */
    private fun settle(model: VersionViewModel) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        !model.state.value.busy
    }

    @Test
    fun checksDownloadsVerifiesAndInstallsThroughTheMirror() {
        compose.onNodeWithTag("nav-settings").performClick()
        tap("版本与更新")
        compose.onNodeWithText("\u5f53\u524d\u7248\u672c v1.5.2").assertIsDisplayed()

        tap("\u81ea\u5efa\u66f4\u65b0\u6e90 \u00b7 \u6295\u5165\u771f\u5b9e\u4f7f\u7528\u540e")
        compose.onNode(hasSetTextAction()).performTextReplacement(base.replace("https", "http"))
        tap("\u4fdd\u5b58\u66f4\u65b0\u6e90")
        compose.onNodeWithText("请输入有效的 HTTPS 下载目录").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement(base)
        tap("\u4fdd\u5b58\u66f4\u65b0\u6e90")
        compose.onNodeWithText("下载源已保存").assertExists()

        tap("\u68c0\u67e5 GitHub 1.8+")
        waitFor("发现新版本")
        compose.onNodeWithText("\u53d1\u5e03\u7248\u672c v1.6.0 \u00b7 \u6b63\u5f0f\u7248").assertExists()
        tap("\u5141\u8bb8\u6765\u6e90\u5e76\u4e0b\u8f7d")
        // The gate holds the package connection, so progress stays at 0 of 300,000 / 1024 ≈ 292.97
        // KiB, shown as 292.
        waitFor("0 / 292 KiB", substring = true)
        gate.countDown()
        // Robolectric reads no package from the file itself, so it is refused and removed.
        waitFor("无法读取安装包")
        assertFalse(download.exists())

        // Now the download path reports this app's name, version code 10600 and the installed
        // signer 0102, so the second download passes.
        manager.setPackageArchiveInfo(download.path, archive(app.packageName, 10600, "0102"))
        tap("\u5141\u8bb8\u6765\u6e90\u5e76\u4e0b\u8f7d")
        waitFor("安装包和签名已校验")
        // The shadow activity is taken before the taps, and nextStartedActivity then returns the
        // intents those taps started.
        val activity = shadowOf(compose.activity)
        tap("\u5b89\u88c5\u66f4\u65b0")
        waitFor("\u5141\u8bb8\u6b64\u6765\u6e90\u540e\uff0c\u8fd4\u56de\u8fd9\u91cc\u70b9\u51fb\u5b89\u88c5\u66f4\u65b0\u3002")
        // Installs are not yet allowed, so the first tap opens the unknown-sources settings for
        // this package instead of the installer.
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", settings.action to settings.dataString)
        manager.setCanRequestPackageInstalls(true)
        tap("\u5b89\u88c5\u66f4\u65b0")
        compose.waitForIdle()
        // The installer gets a content URI from the cn.sylatro.app.updates authority with read
        // permission, and reading it yields the downloaded bytes.
        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals("cn.sylatro.app.updates" to Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.data!!.authority to (installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertArrayEquals(download.readBytes(), app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })

        // With 1.6.0 gone, the feed's newest entry is 1.5.2, so the next check finds nothing to
        // download.
        File(folder, packageFile("1.6.0")).delete()
        tap("\u68c0\u67e5 GitHub 1.8+")
        waitFor("当前已是最新版本")
        assertEquals(0, compose.onAllNodesWithText("\u5141\u8bb8\u6765\u6e90\u5e76\u4e0b\u8f7d").fetchSemanticsNodes().size)
        // Every connection, feed and packages alike, went to localhost through the proxy selector.
        assertEquals(setOf("localhost"), hosts)
    }

    @Test
    fun refusesAndRemovesAPackageOfAnotherAppAnOlderBuildOrAnotherSigner() {
        val model = VersionViewModel(app).apply { setMirror(base) }
        gate.countDown()
        model.check()
        settle(model)
        // Each archive is reported for the download path before its download: another package
        // name, a lower version code, then another signer; every refusal also deletes the file.
        listOf(
            archive("other.app", 10600, "0102") to "安装包与本机应用或版本不匹配",
            archive(app.packageName, 10502, "0102") to "安装包与本机应用或版本不匹配",
            archive(app.packageName, 10600, "0a0b") to "安装包签名与当前安装版本不同",
        ).forEach { (info, message) ->
            manager.setPackageArchiveInfo(download.path, info)
            model.download()
            settle(model)
            assertEquals(message to null, model.state.value.status to model.state.value.ready)
            assertFalse(download.exists())
        }
    }
}
