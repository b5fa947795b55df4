/*
 * Shows three full-size sheets that the user swipes between horizontally; the selected index and
 * the transition state (from, to, progress) live in a JournalSheets object. Drag callbacks pass
 * width-normalised deltas into that object and finish with a commit decision and a normalised
 * fling speed. The layout reads the same state to stack at most two sheets, sliding the
 * lower-indexed one with an edge shadow. Accessibility scroll actions and focus clearing follow
 * the selected index, and an overlay swallows input while a transition is running.
 */
package cn.sylatro.app.feature

import android.animation.ValueAnimator
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.horizontalScrollAxisRange
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.scrollToIndex
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The semantic axis maximum of 2f and the index range checks below assume exactly this count.
 */
private const val SheetCount = 3

@Composable
fun rememberJournalSheets(): JournalSheets {
    val scope = rememberCoroutineScope()
    // Only the selected index is saved, so drag progress is lost on restore; the restored object
    // gets the current composition's coroutine scope.
    val saver = Saver<JournalSheets, Int>(
        save = { it.selected },
        restore = { JournalSheets(it, scope) },
    )
    return rememberSaveable(saver = saver) { JournalSheets(0, scope) }
}

@Composable
fun JournalSheetDeck(sheets: JournalSheets, content: @Composable (Int) -> Unit) {
    // The effect restarts and clears focus each time the selected index changes, including on
    // first composition.
    LocalFocusManager.current.also { focus -> LaunchedEffect(sheets.selected) { focus.clearFocus() } }
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(sheets) {
                // drag holds the signed pixel distance and is rebuilt from sheet state on every
                // move rather than summed from raw deltas.
                val velocity = VelocityTracker(); var drag = 0f
                // On a 1080 px wide sheet at density 3, the commit threshold is min(129.6, 96) =
                // 96 px. A fling also commits if it covers at least 30 px at 1080 px/s or more in
                // the drag's direction. The speed passed on is in widths per second, so 2160 px/s
                // gives 2. It is 0 when the finger reverses.
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f; velocity.resetTracking(); sheets.startDrag() },
                    onDragEnd = {
                        val speed = velocity.calculateVelocity().x
                        val distance = abs(drag)
                        val fling = distance >= 10.dp.toPx() &&
                            abs(speed) >= 360.dp.toPx() &&
                            drag * speed > 0f
                        sheets.endDrag(
                            distance >= min(size.width * 0.12f, 32.dp.toPx()) || fling,
                            (if (drag * speed > 0f) abs(speed) / max(size.width, 1) else 0f),
                        )
                    },
                    onDragCancel = { sheets.endDrag(false) },
                    onHorizontalDrag = { change, amount ->
                        change.consume(); velocity.addPosition(change.uptimeMillis, change.position)
                        sheets.dragBy(amount / max(size.width, 1))
                        drag = sheets.progress * size.width * (sheets.from - sheets.to)
                    },
                )
            }
            .semantics {
                horizontalScrollAxisRange = ScrollAxisRange({ sheets.selected.toFloat() }, { 2f })
                // Any nonzero x moves exactly one sheet in its sign's direction. For example, with
                // sheet 2 selected and x = 50, index 3 is out of range, so the call reports false.
                scrollBy { x, _ ->
                    val index = sheets.selected + x.compareTo(0)
                    (x != 0f && index in 0 until SheetCount).also { if (it) sheets.select(index) }
                }
                scrollToIndex { index ->
                    (index in 0 until SheetCount).also { if (it) sheets.select(index) }
                }
            }
            .testTag("mainPager"),
    ) {
        // When system animations are off, no sheet slides and only the from sheet is measured.
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
        Layout({
            repeat(SheetCount) { index ->
                val leavingPage = animatorsEnabled &&
                    sheets.from != sheets.to && index == min(sheets.from, sheets.to)
                // Unselected sheets expose no semantics, so accessibility services see only the
                // selected sheet.
                val selection = if (index == sheets.selected) {
                    Modifier
                } else {
                    Modifier.clearAndSetSemantics {}
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .then(selection)
                        .graphicsLayer {
                            // With from 0, to 1 and progress 0.25, sheet 0 moves left by a quarter
                            // of its width plus 12dp. Going from 1 to 0, the offset is 0.75, so
                            // sheet 0 starts mostly off screen and slides back in.
                            val offset = when {
                                !leavingPage -> 0f
                                sheets.from < sheets.to -> sheets.progress
                                else -> 1f - sheets.progress
                            }
                            // The extra 12dp carries the edge shadow drawn past the right border
                            // off screen too.
                            translationX = -(size.width + 12.dp.toPx()) * offset
                        }
                        .then(
                            if (leavingPage) {
                                Modifier
                                    .pageEdge()
                                    .graphicsLayer {
                                        compositingStrategy = CompositingStrategy.Offscreen
                                    }
                                    .journalPaper()
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    // Each sheet stays composed once it has been a transition endpoint, keeping
                    // its state when it is no longer shown.
                    val loaded = remember { mutableStateOf(false) }
                    if (loaded.value || index == sheets.from || index == sheets.to) {
                        if (!loaded.value) {
                            // 页面首次加载后保持组合；不能在当前合成阶段同步写 State。
                            SideEffect { loaded.value = true }
                        }
                        content(index)
                    }
                }
            }
        }, Modifier.fillMaxSize()) { measurables, constraints ->
            val fromPage = sheets.from
            val toPage = if (animatorsEnabled) sheets.to else sheets.from
            // Only the from and to sheets are measured and placed; other composed sheets are never
            // placed.
            val upper = measurables[max(fromPage, toPage)].measure(constraints)
            val lower = if (min(fromPage, toPage) != max(fromPage, toPage)) {
                measurables[min(fromPage, toPage)].measure(constraints)
            } else {
                null
            }
            layout(constraints.maxWidth, constraints.maxHeight) {
                upper.place(0, 0)
                // The lower-indexed sheet gets zIndex 1, so it is drawn above the higher one and
                // is the one that slides.
                lower?.place(0, 0, 1f)
            }
        }
        // 移动期间吞掉指针事件，避免点击穿透到页面。
        if (sheets.from != sheets.to) {
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // This loop only ends when the overlay leaves composition, once from
                        // equals to.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}

/**
 * Draws a 12dp strip just past the right edge, fading from a translucent colour to transparent, to
 * match the 12dp extra slide distance.
 */
private fun Modifier.pageEdge(): Modifier = drawWithCache {
    val width = 12.dp.toPx()
    val brush = Brush.horizontalGradient(
        listOf(Color(0x38513C29), Color.Transparent),
        startX = size.width,
        endX = size.width + width,
    )
    onDrawBehind {
        drawRect(brush, Offset(size.width, 0f), Size(width, size.height))
    }
}
