/*
 * Renders a lazy-list row with two buttons. The wide one shows how many snapshot shopping items
 * are bought and flips the shared showBought flag. The other calls model.clearShopping(true).
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.sylatro.app.core.database.AppSnapshot

internal class BoughtRowItem(
    private val showBought: MutableState<Boolean>,
    private val model: AppViewModel,
    private val snapshot: AppSnapshot,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { showBought.value = !showBought.value },
                modifier = Modifier.weight(1f),
            ) {
                // Counted from the snapshot held by this item. For example, five items with two
                // marked bought gives 2.
                val size = snapshot.shopping.count { it.bought }
                // The arrow is ▴ while showBought is true and ▾ otherwise.
                Text("已买 $size 项 ${if (showBought.value) "▴" else "▾"}")
            }
            // Enabled only when at least one snapshot item is bought.
            TextButton(
                onClick = { model.clearShopping(true) },
                enabled = snapshot.shopping.any { it.bought },
            ) { Text("清空") }
        }
    }
}
