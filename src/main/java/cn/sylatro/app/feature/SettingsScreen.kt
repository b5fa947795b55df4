/*
 * The settings sheet: sticky notes for sorting recipes (categories and tags, the trash), for the
 * backup, which goes through the system's document pickers into AppViewModel.export and restore,
 * and for the version page. A finished restore calls onRestored.
 */
package cn.sylatro.app.feature

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SettingsScreen(
    vm: AppViewModel,
    onTaxonomy: () -> Unit,
    onRestored: () -> Unit,
    onVersion: () -> Unit,
    onTrash: () -> Unit,
) {
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let(vm::export)
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.restore(it, onRestored) }
    }
    Column(Modifier.fillMaxSize()) {
        PageTitle("设置")
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            StickyNote("整理", NotePaper.Wheat) {
                NoteAction("分类与标签", onClick = onTaxonomy)
                NoteAction("回收站", onClick = onTrash)
            }
            StickyNote("备份", NotePaper.Sage) {
                Text(
                    "菜谱、分类、标签、购物清单和封面图打包为一个 zip 文件；恢复会替换现有内容。",
                    color = Color(0xFF413520),
                    style = MaterialTheme.typography.bodyMedium,
                )
                NoteAction("导出备份", !vm.busy) {
                    export.launch("菜谱备份-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(Date())}.zip")
                }
                NoteAction("从备份恢复", !vm.busy) { restore.launch(arrayOf("application/zip", "application/octet-stream")) }
            }
            StickyNote("关于", NotePaper.Apricot) {
                NoteAction("版本与更新", onClick = onVersion)
            }
        }
    }
}
