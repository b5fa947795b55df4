/*
 * Shows the app's version page: the user checks for a release, downloads it and hands the finished
 * APK to the system installer. VersionScreen reads everything it shows from the state flow of
 * VersionViewModel, and its buttons call the model's check, download, cancel and setMirror
 * methods. Once the model reports a ready file, openInstaller is called with that file. The screen
 * also has a collapsible editor for a self-hosted mirror URL and a fixed list of changelog
 * entries.
 */
package cn.sylatro.app.feature

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.sylatro.app.core.update.VersionViewModel
import java.io.File

/**
 * Returns true only when the system installer was launched. False means the app may not install
 * packages yet, so the per-app unknown-sources settings screen was opened instead and the user
 * must tap install again. Failures from require, getUriForFile or startActivity are thrown to the
 * caller, which catches them in VersionScreen.
 */
fun openInstaller(context: Context, apk: File): Boolean {
    if (!context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
        )
        return false
    }
    // A missing file, for example one removed from a cleared cache, throws
    // IllegalArgumentException carrying this message, and the screen shows that message to the
    // user.
    require(apk.isFile) { "\u5b89\u88c5\u5305\u5df2\u88ab\u6e05\u7406\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d" }
    // The authority is the package name plus ".updates". It must match a FileProvider declared in
    // the manifest whose paths cover the APK's directory, otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.updates", apk
    )
    // The read-grant flag lets the installer open the content URI. Without it, the installer could
    // not read the private file.
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
    return true
}

/** The explicit entry point for checking, authorizing, downloading, and installing an update. */
@Composable
fun VersionScreen(model: VersionViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Collecting with lifecycle awareness stops collection while the screen is not at least
    // started, so background state changes do not recompose it.
    val uiState by model.state.collectAsStateWithLifecycle()
    // The mirror field starts from the model's stored value and survives configuration changes.
    // Edits stay local until the save button calls setMirror.
    var mirror by rememberSaveable { mutableStateOf(model.mirror) }
    var mirrorOpen by rememberSaveable { mutableStateOf(false) }
    var changelogOpen by rememberSaveable { mutableStateOf(false) }
    // Uses plain remember, not rememberSaveable, so the install hint is cleared when the activity
    // is recreated.
    var installMessage by remember { mutableStateOf("") }
    Column {
        PageTitle("\u5173\u4e8e\u7248\u672c", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Section("Cove Recipe")
            Text("\u5f53\u524d\u7248\u672c v${model.currentVersion}", style = MaterialTheme.typography.headlineSmall)
            // Clears any old install message before starting a new check, so stale results are not
            // shown next to fresh ones.
            OutlinedButton(
                onClick = { installMessage = ""; model.check() },
                enabled = !uiState.busy
            ) { Text("\u68c0\u67e5 GitHub 1.8+") }
            uiState.release?.let { release ->
                Text("\u53d1\u5e03\u7248\u672c v${release.version}${if (release.preview) " \u00b7 \u9884\u53d1\u884c\u7248" else " \u00b7 \u6b63\u5f0f\u7248"}")
                // The download button appears only when the release is newer than the current
                // version and no downloaded APK is ready yet.
                if (model.newer(release) && uiState.ready == null) {
                    Button(
                        onClick = { installMessage = ""; model.download() },
                        enabled = !uiState.busy
                    ) { Text("\u5141\u8bb8\u6765\u6e90\u5e76\u4e0b\u8f7d") }
                }
                // The fraction is received bytes divided by the release size, clamped to 0..1 in
                // case received runs past the declared size. For example, 3,000,000 of 6,000,000
                // gives 0.5. It is recomputed only when the progress or release object changes.
                uiState.progress?.let { progress ->
                    val fraction = remember(progress, release) {
                        (progress.received.toFloat() / release.size).coerceIn(0f, 1f)
                    }
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Integer division by 1024 truncates, so 1,500,000 bytes shows as 1464 KiB.
                    Text(
                        "${progress.source} \u00b7 " +
                            "${progress.received / 1024} / ${release.size / 1024} KiB \u00b7 " +
                            "${progress.bytesPerSecond / 1024} KiB/s"
                    )
                }
            }
            if (uiState.status.isNotBlank()) Text(uiState.status)
            if (uiState.busy) {
                // The cancel button is shown only while the model reports busy.
                TextButton(onClick = model::cancel) { Text("\u53d6\u6d88\u4e0b\u8f7d") }
            }
            // The install message maps the result of openInstaller: empty when the installer
            // opened, a retry hint when the permission screen opened, or the exception's localized
            // message with a fixed fallback text.
            uiState.ready?.let { apk ->
                Button(onClick = {
                    installMessage = try {
                        if (openInstaller(context, apk)) {
                            ""
                        } else {
                            "\u5141\u8bb8\u6b64\u6765\u6e90\u540e\uff0c\u8fd4\u56de\u8fd9\u91cc\u70b9\u51fb\u5b89\u88c5\u66f4\u65b0\u3002"
                        }
                    } catch (e: Exception) {
                        e.localizedMessage ?: "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u5668"
                    }
                }) { Text("\u5b89\u88c5\u66f4\u65b0") }
                if (installMessage.isNotBlank()) Text(installMessage)
            }

            HorizontalDivider()
            // Toggles the mirror section. The flag is saveable, so the section stays open or
            // closed across rotation.
            TextButton(onClick = { mirrorOpen = !mirrorOpen }) {
                Text(if (mirrorOpen) "\u6536\u8d77\u81ea\u5efa\u66f4\u65b0\u6e90" else "\u81ea\u5efa\u66f4\u65b0\u6e90 \u00b7 \u6295\u5165\u771f\u5b9e\u4f7f\u7528\u540e")
            }
            if (mirrorOpen) {
                Text(
                    "\u672a\u914d\u7f6e\u81ea\u5efa\u6e90\u65f6\u5148\u67e5 GitHub\uff0c\u8fde\u63a5\u5931\u8d25\u4f1a\u6539\u7528\u5907\u7528\u7248\u672c\u6e05\u5355\u3002" +
                        "\u4e0b\u8f7d\u8d85\u65f6\u6216\u8fde\u7eed 8 \u79d2\u5747\u901f\u4f4e\u4e8e 128 KiB/s \u65f6\u4f1a\u6362\u6e90\uff0c\u652f\u6301\u65ad\u70b9\u7684\u6765\u6e90\u4f1a\u7eed\u4f20\u3002"
                )
                // The field is disabled while busy, so the mirror cannot be edited during a check
                // or download.
                OutlinedTextField(
                    value = mirror,
                    onValueChange = { mirror = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.busy,
                    singleLine = true,
                    label = { Text("\u5185\u90e8\u955c\u50cf APK \u76ee\u5f55\uff08\u53ef\u9009\uff09") },
                    placeholder = { Text("https://updates.example/cove/") }
                )
                Text(
                    "\u914d\u7f6e\u540e\u4f18\u5148\u4ece\u6b64\u76ee\u5f55\u4e0b\u8f7d\u540c\u540d APK\uff1b" +
                        "\u4e5f\u53ef\u5728\u76ee\u5f55\u63d0\u4f9b GitHub \u683c\u5f0f\u7684 releases.json \u7528\u4e8e\u5907\u7528\u7248\u672c\u68c0\u67e5\u3002",
                    style = MaterialTheme.typography.bodySmall
                )
                // Only this button passes the edited text to the model. Closing the section
                // without saving leaves the model's mirror unchanged.
                OutlinedButton(
                    onClick = { model.setMirror(mirror) },
                    enabled = !uiState.busy
                ) { Text("\u4fdd\u5b58\u66f4\u65b0\u6e90") }
            }

            // The changelog is fixed text inside this composable and does not come from the
            // fetched release.
            TextButton(onClick = { changelogOpen = !changelogOpen }) {
                Text(if (changelogOpen) "\u6536\u8d77\u8fd1\u671f\u53d8\u5316" else "\u8fd1\u671f\u53d8\u5316")
            }
            if (changelogOpen) {
                Text("1.5.2\u3000\u6d45\u68d5\u76ae\u9769\u5c01\u9762\u3001\u8910\u8272\u9875\u7b7e\u548c\u6574\u9875\u5e73\u79fb\u5207\u6362\uff0c\u65b0\u589e\u8d34\u7eb8\u6309\u94ae\u4e0e\u8bbe\u7f6e\u4fbf\u5229\u8d34\u3002")
                Text("1.5.1\u3000\u6062\u590d\u76ae\u9769\u5c01\u9762\u3001\u7eb8\u7eb9\u548c\u56fa\u5b9a\u9875\u7b7e\uff0c\u4fee\u590d\u5907\u7528\u7ebf\u8def\u68c0\u67e5\u66f4\u65b0\u3002")
                Text("1.5.0\u3000\u83dc\u8c31\u6392\u5e8f\u4e0e\u56de\u6536\u7ad9\u3001\u6b65\u9aa4\u6eda\u8f6e\u3001\u8d2d\u7269\u52fe\u9009\u548c\u5e94\u7528\u5185\u66f4\u65b0\u3002")
                Text("1.4.0\u3000\u83dc\u8c31\u62d6\u52a8\u6392\u5e8f\u3001\u8c03\u6599\u548c\u8d2d\u7269\u6765\u6e90\u3002")
                Text("1.3.0\u3000\u8ba1\u65f6\u6eda\u8f6e\u548c\u5230\u70b9\u9707\u52a8\u786e\u8ba4\u3002")
                Text("1.2.0\u3000\u53a8\u623f\u624b\u8d26\u754c\u9762\u4e0e\u7cfb\u7edf\u5012\u8ba1\u65f6\u901a\u77e5\u3002")
                Text("1.1.0\u3000\u5907\u83dc\u8bf4\u660e\u3001\u6ed1\u52a8\u5207\u9875\u548c\u5206\u7c7b\u5feb\u901f\u521b\u5efa\u3002")
            }
        }
    }
}
