/*
 * Drives drag-to-reorder for keyed items in a lazy list. start reads the dragged item's offset and
 * size from the visible layout and keeps a copy of the order. Callers add pointer movement to
 * delta and call moveOverTarget, which moves the dragged id into the slot of a neighbour it has
 * crossed. finish saves a changed order and cancel restores the copy; both clear dragging.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class RecipeDragState(
    val listState: LazyListState,
) {
    var ids by mutableStateOf<List<String>>(emptyList())
    /**
     * Maps each id to its index and is recomputed whenever ids changes; with duplicate ids, the
     * last index wins.
     */
    val positions by derivedStateOf { ids.withIndex().associate { it.value to it.index } }
    var dragging by mutableStateOf<String?>(null)
    var top by mutableFloatStateOf(0f)
    var delta by mutableFloatStateOf(0f)
    var height by mutableIntStateOf(0)
    var pointerY by mutableFloatStateOf(0f)
    var original = emptyList<String>()
    var pinnedIds = emptySet<String>()
    var save: (List<String>) -> Unit = {}

    fun start(id: String, y: Float) {
        val item = listState.layoutInfo.visibleItemsInfo.find { it.key == id } ?: return
        original = ids
        dragging = id
        top = item.offset.toFloat()
        height = item.size
        delta = 0f
        // Adds the item's offset and the leading content padding to the touch y.
        pointerY = item.offset + listState.layoutInfo.beforeContentPadding + y
    }

    fun moveOverTarget() {
        val current = dragging ?: return
        // This is the dragged item's current midpoint; for example, top 100, delta 30 and height
        // 60 give 160.
        val center = top + delta + height / 2f
        val from = positions[current] ?: return
        // Target: a visible item of the same pinned group whose midpoint the dragged center has crossed
        val target = listState.layoutInfo.visibleItemsInfo.firstNotNullOfOrNull { item ->
            val to = positions[item.key] ?: return@firstNotNullOfOrNull null
            if (
                to == from ||
                pinnedIds.contains(item.key) != pinnedIds.contains(current)
            ) return@firstNotNullOfOrNull null
            val inside = center in item.offset.toFloat()..(item.offset + item.size).toFloat()
            // A downward move must pass below the target's midpoint and an upward move must pass
            // above it, so the swap happens only after crossing half of the neighbour.
            val passed = if (to > from) center > item.offset + item.size / 2f else center < item.offset + item.size / 2f
            if (!inside || !passed) null else item
        } ?: return

        // The scroll index and offset from before the reorder are reapplied once ids is updated.
        val start = listState.firstVisibleItemIndex
        val offset = listState.firstVisibleItemScrollOffset
        val to = positions[target.key] ?: return
        val update = ids.toMutableList()
        update.add(to, update.removeAt(from))
        ids = update
        listState.requestScrollToItem(start, offset)
    }

    fun finish() {
        // The order is saved only when it differs from the one captured in start.
        if (dragging != null && ids != original) save(ids)
        stop()
    }

    fun cancel() {
        if (dragging != null) {
            ids = original
            stop()
        }
    }

    fun stop() {
        dragging = null
        delta = 0f
    }
}
