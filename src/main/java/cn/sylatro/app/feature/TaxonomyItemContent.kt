/*
 * Renders one lazy-list row per tag, showing the tag's name as the headline and handing the tag,
 * with the same three shared state holders, to TaxonomyTagRowContent as trailing content.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.sylatro.app.core.database.Tag

class TaxonomyItemContent(
    private val items: List<Tag>,
    private val tagState: MutableState<Tag?>,
    private val nameState: MutableState<String>,
    private val removingTagState: MutableState<Tag?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val tag = items[index]
        ListItem(headlineContent = { Text(tag.name) }, trailingContent = { TaxonomyTagRowContent(tag, tagState, nameState, removingTagState) })
    }
}
