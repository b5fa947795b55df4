package cn.sylatro.app.feature

import androidx.compose.runtime.MutableState

import cn.sylatro.app.core.database.Tag

/**
 * Saves the tag under the name currently being edited.
 */
internal class SaveTagAction(
    private val vm: AppViewModel,
    private val tag: Tag,
    private val nameState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The name is read when the action runs, not when it is built; copy keeps the tag's other
        // fields.
        vm.container.repository.saveTag(tag.copy(name = nameState.value))
    }
}
