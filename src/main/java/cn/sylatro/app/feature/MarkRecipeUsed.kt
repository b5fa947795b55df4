/*
 * Records a recipe as used by passing its recipe id to the repository.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.RecipeFull

internal suspend fun markRecipeUsed(vm: AppViewModel, full: RecipeFull) {
    vm.container.repository.markUsed(full.recipe.id)
}
