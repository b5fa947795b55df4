package cn.sylatro.app.feature

import androidx.compose.runtime.MutableState

import cn.sylatro.app.core.database.ShoppingItem

// Saves the edited name and note of a shopping item through the repository.
internal class SaveShoppingItem(
    private val vm: AppViewModel,
    private val item: ShoppingItem,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
) {
    /**
     * Reads both states when invoked, so the save uses the current text; every other field is
     * copied from item unchanged.
     */
    suspend operator fun invoke() {
        vm.container.repository.saveItem(
            item.copy(
                name = nameState.value,
                note = noteState.value,
            )
        )
    }
}
