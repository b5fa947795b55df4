/*
 * Toggle callback that edits a shared chosen-id set.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.MutableState

internal class PickerItemToggle(
    private val id: String,
    private val chosen: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned rather than mutated, so state readers see the change.
        chosen.value = if (checked) chosen.value + id else chosen.value - id
    }
}
