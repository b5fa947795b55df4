/*
 * Renders an editable card for one step of an editor draft: its number, the timer button that
 * opens the TimeSheet through timingStep, a delete button and the step text. Every edit replaces
 * the step in draft.steps at the given index with a changed copy.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.RecipeStep

@Composable
internal fun ColumnScope.StepCardContent(
    step: RecipeStep,
    draft: EditorDraft,
    index: Int,
    timingStep: MutableState<RecipeStep?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("步骤 ${index + 1}", Modifier.weight(1f))
            TextButton({ timingStep.value = step }) {
                Text(step.timerSeconds?.let { "计时 ${formatTime(it * 1000)}" } ?: "设置计时")
            }
            TextButton({ draft.steps.removeAt(index) }) { Text("删除") }
        }
        OutlinedTextField(
            step.content,
            { draft.steps[index] = step.copy(content = it) },
            Modifier.fillMaxWidth(),
            minLines = 2,
            label = { Text("步骤说明") },
        )
    }
}
