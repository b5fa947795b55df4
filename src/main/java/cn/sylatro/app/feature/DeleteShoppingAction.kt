/*
 * A zero-argument callback that passes its captured item to vm.deleteShopping when invoked.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

internal class DeleteShoppingAction(
    private val vm: AppViewModel,
    private val item: ShoppingItem,
) : (() -> Unit) {
    override fun invoke() { vm.deleteShopping(item) }
}
