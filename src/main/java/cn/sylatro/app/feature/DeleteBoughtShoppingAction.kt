/*
 * A zero-argument callback that, when invoked, deletes the captured item through
 * vm.deleteShopping.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ShoppingItem

internal class DeleteBoughtShoppingAction(
    private val vm: AppViewModel,
    private val item: ShoppingItem,
) : (() -> Unit) {
    override fun invoke() { vm.deleteShopping(item) }
}
