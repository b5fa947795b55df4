/*
 * Shows the recipe trash as a list of cards, each offering restore or permanent deletion.
 * Restoring goes straight to the repository through vm.run. Deletion is two-step: the trash icon
 * only stores the recipe in remembered state, and a confirmation dialog drawn after the list
 * performs the purge. The displayDate extension formats each card's deletion time as local date
 * and time in the China locale.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.RecipeFull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TrashScreen(vm: AppViewModel, trash: List<RecipeFull>, onBack: () -> Unit) {
    // Recipe waiting for confirmation of permanent deletion
    var recipeToPurge by remember { mutableStateOf<RecipeFull?>(null) }
    Column {
        PageTitle("回收站", onBack)
        // The list below is still composed when the trash is empty; it just has no rows, so only
        // this message shows.
        if (trash.isEmpty()) EmptyState("回收站是空的", "删除的菜谱可以在这里恢复。")
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying rows by recipe id keeps each card's identity stable when a restore or purge
            // removes a neighbouring item.
            items(trash, key = { it.recipe.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the cover and text all the width left over after the
                        // two buttons.
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            Cover(item.recipe.coverPath, vm.container.images, Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)), compact = true)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(item.recipe.name, fontWeight = FontWeight.SemiBold)
                                // A null deletedAt shows only the label, because orEmpty turns the
                                // missing date into an empty string.
                                Text("删除时间 ${item.recipe.deletedAt?.displayDate().orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        TextButton({ vm.run { vm.container.repository.restoreRecipe(item.recipe.id) } }) { Text("恢复") }
                        // Only marks the recipe; nothing is deleted until the dialog below is
                        // confirmed.
                        IconButton({ recipeToPurge = item }) { Icon(Icons.Default.Delete, "永久删除", tint = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
    // The dialog shows while a recipe is pending; cancelling clears the state without touching the
    // repository.
    recipeToPurge?.let { item ->
        Confirm("永久删除菜谱", "永久删除“${item.recipe.name}”及其食材和步骤？此操作无法撤销。", { recipeToPurge = null }) {
            // Clearing the state first closes the dialog; the purge still uses the id captured in
            // item.
            recipeToPurge = null
            vm.run { vm.container.repository.purgeRecipe(item.recipe.id) }
        }
    }
}

/** A moment as local date and time, e.g. 2026-12-16 21:05. */
fun Long.displayDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(this))
