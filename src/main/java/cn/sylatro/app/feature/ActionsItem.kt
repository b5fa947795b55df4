/*
 * Shows the editor's cover actions in one row: a button that asks the system photo picker for one
 * image through the injected launcher, and a button that clears the draft's cover path. Whatever
 * the picker returns goes to the launcher's own result callback, so this class never sees the Uri.
 */
package cn.sylatro.app.feature

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import cn.sylatro.app.R

class ActionsItem(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val draft: EditorDraft
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // ImageOnly limits the picker to images, so videos cannot be chosen here.
            OutlinedButton(
                onClick = {
                    launcher.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }
            ) { Text(stringResource(R.string.editor_replace_cover)) }
            // The remove button is offered only while a cover path is set.
            if (draft.coverPath != null) {
                TextButton(onClick = { draft.coverPath = null }) { Text(stringResource(R.string.editor_remove_cover)) }
            }
        }
    }
}
