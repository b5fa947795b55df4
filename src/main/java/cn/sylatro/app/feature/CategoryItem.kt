/*
 * Draws a full-width button that shows the draft's current category path after a fixed prefix.
 * categoryPath builds that path from the draft's categoryId and the snapshot's category list. The
 * choosingCategory state is shared with the caller, which decides what to show once it becomes
 * true.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.categoryPath

class CategoryItem(
    private val choosingCategory: MutableState<Boolean>,
    private val draft: EditorDraft,
    private val snapshot: AppSnapshot
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Clicking only sets the shared choosingCategory flag to true; nothing here sets it back to
        // false.
        OutlinedButton(
            onClick = { choosingCategory.value = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("\u5206\u7c7b\uff1a" + categoryPath(draft.categoryId, snapshot.categories)) }
    }
}
