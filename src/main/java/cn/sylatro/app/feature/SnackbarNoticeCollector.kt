/*
 * Shows each collected notice as a snackbar; emit suspends until that snackbar ends, so notices
 * display one after another.
 */
package cn.sylatro.app.feature

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import kotlinx.coroutines.flow.FlowCollector

/** 把通知流接到 Snackbar 宿主：展示文案，带撤销动作的通知在点击后交给 ViewModel 执行撤销。 */
internal class SnackbarNoticeCollector(
    private val snackbar: SnackbarHostState,
    private val vm: AppViewModel,
) : FlowCollector<Notice> {
    override suspend fun emit(value: Notice) {
        val result = snackbar.showSnackbar(
            message = value.text,
            actionLabel = "撤销".takeIf { value.undo != null },
            withDismissAction = false,
            duration = if (value.undo != null) SnackbarDuration.Long else SnackbarDuration.Short,
        )
        // A timeout yields Dismissed, so undo runs only after a tap.
        if (result == SnackbarResult.ActionPerformed) vm.run(action = { undoNotice(value) })
    }
}
