package cn.sylatro.app.feature

import cn.sylatro.app.core.database.Tag

/**
 * Removes the tag from the repository.
 */
internal class RemoveTagAction(
    private val vm: AppViewModel,
    private val tag: Tag,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Removal goes by id alone, so the tag's other fields are ignored.
        vm.container.repository.removeTag(tag.id)
    }
}
