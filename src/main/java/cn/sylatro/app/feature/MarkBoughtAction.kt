/*
 * A zero-argument callback that saves a copy of the captured item with bought set to true through
 * the repository.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

internal class MarkBoughtAction(
    private val vm: AppViewModel,
    private val item: ShoppingItem,
) : (() -> Unit) {
    override fun invoke() { vm.run { vm.container.repository.saveItem(item.copy(bought = true)) } }
}
