package cn.sylatro.app.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class TagsLabel(private val draft: EditorDraft) {
    @Composable
    operator fun RowScope.invoke() {
        // Tag names are joined by a separator; with no tags a placeholder shows instead. The label
        // takes the row's free width and wraps, so the buttons beside it keep their own.
        Text(
            "\u6807\u7b7e\uff1a" +
                draft.tags.joinToString("\u3001") { it.name }
                    .ifEmpty { "\u672a\u9009\u62e9" },
            Modifier.weight(1f),
        )
    }
}
