/*
 * Binds a multi-line text field to the draft's description and writes each edit straight back into
 * the draft.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DescriptionItem(private val draft: EditorDraft) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { Field(draft.description, "\u7b80\u4ecb", single = false, onChange = { draft.description = it }) }
}
