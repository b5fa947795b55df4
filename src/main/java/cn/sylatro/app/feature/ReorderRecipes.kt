/*
 * Suspending action that hands an ordered list of recipe ids to the repository.
 */
package cn.sylatro.app.feature

internal class ReorderRecipes(
    private val vm: AppViewModel,
    private val ids: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.container.repository.reorderRecipes(ids)
    }
}
