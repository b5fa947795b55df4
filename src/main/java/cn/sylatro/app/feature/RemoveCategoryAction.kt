/*
 * Deletes a category by its id through the view model's repository when it is invoked as a suspend
 * action.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.Category

/**
 * Removes the category from the repository.
 */
internal class RemoveCategoryAction(
    private val vm: AppViewModel,
    private val category: Category,
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.container.repository.removeCategory(category.id)
    }
}
