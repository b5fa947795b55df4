/*
 * A lazy-list item that shows a section header counting the snapshot shopping items not yet
 * bought.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.sylatro.app.core.database.AppSnapshot

internal class PendingCountItem(
    private val snapshot: AppSnapshot,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // For example, five items with two bought gives 3.
        val pending = snapshot.shopping.count { !it.bought }
        Section("待买 $pending 项")
    }
}
