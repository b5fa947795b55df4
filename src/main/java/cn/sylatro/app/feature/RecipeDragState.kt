/*
 * Drives drag-to-reorder for keyed items in a lazy list. start reads the dragged item's offset and
 * size from the visible layout and keeps a copy of the order. Callers add pointer movement to
 * delta and call moveOverTarget, which moves the dragged id into the slot of a neighbour it has
 * crossed. finish saves a changed order and cancel restores the copy; both clear dragging.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.sylatro.app.core.database.RecipeFull
import kotlinx.coroutines.delay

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

/*
 * Adds long-press drag reordering and accessibility up/down moves to a lazy recipe list.
 * rememberRecipeDragState keeps one state per list state, refreshes its callback and pinned set on
 * every composition, resets it when the list changes, and auto-scrolls while an item is held near
 * an edge. recipeDragItem sends each item's pointer movement into that shared state and draws the
 * dragged item raised above the others. Both paths report the full id order through the save
 * callback.
 */
@Composable
internal fun rememberRecipeDragState(
    recipes: List<RecipeFull>,
    enabled: Boolean,
    onOrder: (List<String>) -> Unit
): RecipeDragState {
    val listState = rememberLazyListState()
    val state = remember(listState) { RecipeDragState(listState) }
    // Reassigned on every composition so the latest callback is used without recreating the state.
    state.save = onOrder
    state.pinnedIds = remember(recipes) { recipes.filter { it.recipe.pinned }.map { it.recipe.id }.toSet() }
    // The 88dp edge zone in pixels also caps the scroll speed.
    val edge = with(LocalDensity.current) { 88.dp.toPx() }
    val ids = remember(recipes) { recipes.map { it.recipe.id } }
    // Any change to the ids, pinned set or enabled flag calls stop before ids is replaced.
    LaunchedEffect(ids, state.pinnedIds, enabled) {
        state.stop()
        state.ids = ids
    }
    // Auto-scroll while the dragged item is held near the top or bottom edge of the viewport.
    LaunchedEffect(state.dragging) {
        while (state.dragging != null) {
            val viewport = state.listState.layoutInfo
            // With start 0 and edge 88, pointerY 30 gives -58 and pointerY -100 gives -188, capped
            // to -88; with end 1000, pointerY 980 gives 68.
            val velocity = when {
                state.pointerY < viewport.viewportStartOffset + edge ->
                    (state.pointerY - viewport.viewportStartOffset - edge).coerceAtLeast(-edge)
                state.pointerY > viewport.viewportEndOffset - edge ->
                    (state.pointerY - viewport.viewportEndOffset + edge).coerceAtMost(edge)
                else -> 0f
            }
            val canScroll = if (velocity < 0) state.listState.canScrollBackward else state.listState.canScrollForward
            // Scrolling waits until the drag has moved (delta nonzero) and the list can still
            // scroll that way.
            if (velocity != 0f && state.delta != 0f && canScroll) {
                // The fastest step is 88 × 0.22 ≈ 19px per tick, and moveOverTarget runs again
                // because items have moved under the pointer.
                state.listState.scrollBy(velocity * 0.22f)
                state.moveOverTarget()
            }
            // Polls about every 16ms and ends once dragging becomes null.
            delay(16)
        }
    }
    return state
}

@Composable
internal fun Modifier.recipeDragItem(state: RecipeDragState, id: String): Modifier {
    val haptic = LocalHapticFeedback.current
    // An unknown id gives -1, which offers no actions.
    val index = state.positions[id] ?: -1
    val isPinned = id in state.pinnedIds
    val actions = buildList {
        listOf(-1 to "上移菜谱", 1 to "下移菜谱").forEach { (offset, label) ->
            val targetId = state.ids.getOrNull(index + offset)
            // Moves stay within the same pinned status, so with ids [pinned a, b] item b gets no
            // "up" action.
            if (index >= 0 && targetId != null && (targetId in state.pinnedIds) == isPinned) {
                val action = remember(state, index, offset) { { moveRecipe(state, index, offset) } }
                add(
                    CustomAccessibilityAction(label, action)
                )
            }
        }
    }
    val graphicsBlock: GraphicsLayerScope.() -> Unit = remember(state, id) {
        {
            if (state.dragging == id) {
                // With top 200, delta 50 and the item laid out at 120, translationY is 130, which
                // draws the item at 250 under the finger.
                val targetTop = state.top + state.delta
                val layoutTop = state.listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { it.key == id }
                    ?.offset ?: state.top.toInt()
                translationY = targetTop - layoutTop
                scaleX = 1.025f
                scaleY = 1.025f
                shadowElevation = 12.dp.toPx()
            }
        }
    }
    return this
        .zIndex(if (state.dragging == id) 1f else 0f)
        .graphicsLayer(graphicsBlock)
        .pointerInput(state, id) {
            detectDragGesturesAfterLongPress(
                onDragStart = { start ->
                    state.start(id, start.y)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                },
                onDragEnd = { if (state.dragging == id) state.finish() },
                onDragCancel = { if (state.dragging == id) state.cancel() },
                onDrag = { change, drag ->
                    if (state.dragging == id) {
                        // Consuming the change keeps the list's own scroll from acting on it too.
                        change.consume()
                        state.delta += drag.y
                        // pointerY follows the finger for edge detection, and delta follows the
                        // item's offset.
                        state.pointerY += drag.y
                        state.moveOverTarget()
                    }
                }
            )
        }
        .semantics {
            customActions = actions
        }
}

private fun moveRecipe(state: RecipeDragState, index: Int, offset: Int): Boolean {
    // With [a,b,c], index 0 and offset 1, removing a and inserting it at 1 gives [b,a,c].
    state.ids = state.ids.toMutableList().apply { add(index + offset, removeAt(index)) }
    state.save(state.ids)
    // Returning true reports the action as handled.
    return true
}
