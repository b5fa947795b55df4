/*
 * Draws the edit and delete buttons for one tag row. Both buttons only set shared state, which
 * leaves the caller to open an editor or confirm removal.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import cn.sylatro.app.R
import cn.sylatro.app.core.database.Tag

@Composable
internal fun TaxonomyTagRowContent(
    tag: Tag,
    tagState: MutableState<Tag?>,
    nameState: MutableState<String>,
    removingTagState: MutableState<Tag?>,
) {
    Row(verticalAlignment = Alignment.Top) {
        // Edit sets the tag and seeds the name field with its current name, so editing starts from
        // the saved value.
        TextButton(onClick = {
            tagState.value = tag
            nameState.value = tag.name
        }) {
            Text(stringResource(R.string.edit))
        }
        TextButton(onClick = { removingTagState.value = tag }) {
            Text(stringResource(R.string.delete))
        }
    }
}
