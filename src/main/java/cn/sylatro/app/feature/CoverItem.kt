/*
 * Shows the draft's cover in a full-width area 160 dp tall through Cover, which gets the cover
 * path together with vm.container.images.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CoverItem(
    private val draft: EditorDraft,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Cover(draft.coverPath, vm.container.images, Modifier.fillMaxWidth().height(160.dp))
    }
}
