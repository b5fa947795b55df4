/*
 * Checks for a newer release and downloads its package into the app cache, reporting every step
 * through one state flow. Both check and download run through work, which ignores a call while a
 * job is still active, resets the status fields, and clears busy when the job ends. A download
 * starts only for a checked release that is newer than the installed version. It is written to a
 * temporary file, renamed, and must match this app's package name, version and signing
 * certificates before it is published as ready.
 */
package cn.sylatro.app.core.update

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VersionViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("update_sources", Context.MODE_PRIVATE)
    private val manager = app.packageManager
    private val applicationId = app.packageName
    private val signatureFlags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    /**
     * Read once with the same flags used for archives, so both certificate sets come from the same
     * kind of signing data.
     */
    private val installed = manager.getPackageInfo(applicationId, signatureFlags)
    val currentVersion = installed.versionName.orEmpty()
    private val mutable = MutableStateFlow(VersionState())
    val state: StateFlow<VersionState> = mutable.asStateFlow()
    /**
     * Read from preferences on each access, so a newly saved directory applies to the next check
     * or download; empty when none was saved.
     */
    val mirror get() = prefs.getString("mirror", "").orEmpty()
    private var task: Job? = null

    fun setMirror(value: String) {
        // If mirrorBase throws, the stored value stays unchanged and only the status text reports
        // the bad input.
        try {
            val base = mirrorBase(value)
            prefs.edit { putString("mirror", base) }
            mutable.update { it.copy(status = "下载源已保存") }
        } catch (error: Exception) {
            mutable.update { it.copy(status = "请输入有效的 HTTPS 下载目录") }
        }
    }

    fun check() = work {
        val source = mirror
        val release = withContext(Dispatchers.IO) { latestRelease(source) { ensureActive() } }
        // Replaces the whole state, which drops any earlier progress or ready file; busy is
        // cleared later by the finally block in work.
        mutable.value = VersionState(
            release = release,
            busy = true,
            status = if (compareVersions(release.version, currentVersion.substringBefore('-')) > 0) "发现新版本" else "当前已是最新版本",
        )
    }

    fun newer(release: Release) =
        compareVersions(release.version, currentVersion.substringBefore('-')) > 0

    fun download() {
        // Returns without any state change if nothing was checked or the release is not newer.
        val release = mutable.value.release?.takeIf(::newer) ?: return
        work {
            val sources = release.sources(mirror)
            val file = withContext(Dispatchers.IO) {
                val dir = File(getApplication<Application>().cacheDir, "updates").apply { mkdirs() }
                // A unique temporary name keeps partial data apart from the final file; the
                // finally block deletes it, which does nothing once it has been renamed.
                val partial = File.createTempFile("download-", ".part", dir)
                try {
                    UpdateTransfer().download(release, sources, partial, { ensureActive() }) { value ->
                        mutable.update { it.copy(status = value.note, progress = value) }
                    }
                    // Catches a cancel that arrives after the last chunk, so a cancelled download
                    // never becomes the saved file.
                    ensureActive()
                    val destination = File(dir, release.file)
                    check(partial.renameTo(destination)) { "无法保存安装包" }
                    try {
                        verifyPackage(destination, release)
                    } catch (error: Exception) {
                        // A package that fails the checks is removed so that no unverified file
                        // stays in the cache.
                        destination.delete()
                        throw error
                    }
                    destination
                } finally {
                    partial.delete()
                }
            }
            mutable.update { it.copy(status = "安装包和签名已校验", progress = null, ready = file) }
        }
    }

    // The archive must be this app, a newer build, and signed with the installed certificates.
    private fun verifyPackage(file: File, release: Release) {
        val fileInfo = manager.getPackageArchiveInfo(file.absolutePath, signatureFlags)
            ?: error("无法读取安装包")
        require(
            fileInfo.packageName == applicationId &&
                fileInfo.versionName == release.version &&
                PackageInfoCompat.getLongVersionCode(fileInfo) >
                PackageInfoCompat.getLongVersionCode(installed),
        ) { "安装包与本机应用或版本不匹配" }
        val installedCerts = certificatesOf(installed)
        // Two empty sets would compare equal, so an installed app with no readable signers always
        // fails this check.
        require(installedCerts.isNotEmpty() && certificatesOf(fileInfo) == installedCerts) {
            "安装包签名与当前安装版本不同"
        }
    }

    private fun certificatesOf(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptySet()
            signing.apkContentsSigners ?: emptyArray()
        } else {
            @Suppress("DEPRECATION")
            info.signatures ?: emptyArray()
        }
        // As a set, the comparison ignores order; any extra or missing signer makes the sets
        // unequal.
        return signatures.map(Signature::toCharsString).toSet()
    }

    private fun work(block: suspend () -> Unit) {
        if (task?.isActive == true) return
        mutable.update { it.copy(busy = true, status = "正在连接…", progress = null, ready = null) }
        task = viewModelScope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                mutable.update { it.copy(status = "已取消", progress = null) }
                // Rethrown so the coroutine still ends as cancelled after the status is shown.
                throw cancelled
            } catch (error: Exception) {
                // Messages from require, check and error end up here and are shown as the status.
                mutable.update { it.copy(status = error.localizedMessage ?: "更新失败", progress = null) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun cancel() {
        // The block stops at its next ensureActive call or suspension point, which leads to the
        // cancelled status.
        task?.cancel()
    }
}
