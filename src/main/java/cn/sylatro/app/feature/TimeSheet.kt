/*
 * Shows a bottom sheet where the user picks a duration from 1 second to 168 hours on three
 * scrolling wheels, then confirms it as a total in seconds. TimeSheet keeps hours, minutes and
 * seconds as saveable state, gives each to a TimeWheel, and stores whatever value that wheel
 * reports as centered. TimeWheel works out the centered value from the scroll position. Its 0–59
 * wheels loop by starting deep inside a huge list, and it exposes the same value through
 * accessibility progress semantics. The shared wheelLabels list supplies the zero-padded text for
 * every wheel.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TimeSheet(initialSeconds: Long, onDismiss: () -> Unit, onConfirm: (Long) -> Unit) {
    // Clamping keeps the split inside the wheels' ranges, since 604800 is 168 × 3600, the top of
    // the hours wheel; for example 3725 becomes 1 h, 2 min, 5 s below.
    val safeSeconds = initialSeconds.coerceIn(1, 604800L)
    // Keying on initialSeconds resets all three fields when a different start value is passed,
    // while a plain configuration change keeps the user's picks.
    var hours by rememberSaveable(initialSeconds) { mutableIntStateOf((safeSeconds / 3600).toInt()) }
    var minutes by rememberSaveable(initialSeconds) { mutableIntStateOf(((safeSeconds / 60) % 60).toInt()) }
    var seconds by rememberSaveable(initialSeconds) { mutableIntStateOf((safeSeconds % 60).toInt()) }
    val selectedSeconds = 3600L * hours + 60L * minutes + seconds
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Section("设置计时")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // At the 168-hour cap the other two wheels shrink to a single 0, so their state is
                // zeroed here to keep the total at exactly 604800.
                TimeWheel("小时", hours, 168, Modifier.weight(1f)) { hours = it; if (it == 168) { minutes = 0; seconds = 0 } }
                // A maximum of 0 makes this wheel rebuild itself as a non-looping, single "00"
                // row.
                TimeWheel("分钟", minutes, if (hours == 168) 0 else 59, Modifier.weight(1f)) { minutes = it }
                TimeWheel("秒", seconds, if (hours == 168) 0 else 59, Modifier.weight(1f)) { seconds = it }
            }
            // The clamp only covers the starting value, so the user can still scroll every wheel
            // to 0 and reach a total of 0 here.
            Text(
                if (selectedSeconds == 0L) "请选择至少 1 秒" else "上下滑动选择时长",
                color = if (selectedSeconds == 0L) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The enabled range matches the clamp, so onConfirm only ever receives 1..604800.
            Button(
                onClick = { onConfirm(selectedSeconds) },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedSeconds in 1..604800L,
            ) { Text("开始计时") }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TimeWheel(label: String, value: Int, maximumValue: Int, modifier: Modifier, onValueChange: (Int) -> Unit) {
    // The collector below is launched once per list state and calls through this, so it always
    // uses the newest lambda without restarting.
    val currentChange by rememberUpdatedState(onValueChange)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        // When maximumValue changes between 59 and 0, the list state and effect inside are
        // discarded and rebuilt from the current value.
        key(maximumValue) {
            val infinite = maximumValue == 59
            // Looping wheels start far from both ends, on a multiple of 60 so index 0 maps to label "00".
            val offset = if (infinite) (Int.MAX_VALUE / 2 / 60) * 60 else 0
            // Int.MAX_VALUE / 2 / 60 is 17895697, so offset is 1073741820; a value of 7
            // starts at index 1073741827, and that index % 60 is 7.
            val initialIndex = offset + value
            val rowHeight = 40.dp
            // Scroll offsets come in pixels, so the row height is converted once for the index
            // maths.
            val rowHeightPixels = with(LocalDensity.current) { rowHeight.roundToPx() }
            val scrollState = rememberLazyListState(initialIndex)
            val scope = rememberCoroutineScope()
            // With one row of top padding, the item at firstVisibleItemIndex fills the middle row
            // when the offset is 0. Past half a row the next item counts instead, e.g. 25 px of a
            // 40 px row is 0.625, which rounds to +1.
            val centerIndex by remember(scrollState, rowHeightPixels) {
                derivedStateOf {
                    scrollState.firstVisibleItemIndex + (scrollState.firstVisibleItemScrollOffset.toFloat() / rowHeightPixels).roundToInt()
                }
            }
            // The modulus folds a looping index back into 0..maximumValue. snapshotFlow emits the
            // starting value and then only values that differ from the last one.
            LaunchedEffect(scrollState) { snapshotFlow { centerIndex % (maximumValue + 1) }.collect { currentChange(it) } }
            Box(
                Modifier.fillMaxWidth().height(rowHeight * 3).testTag("timer-$label").semantics {
                    contentDescription = label
                    stateDescription = value.toString()
                    // Steps of maximumValue − 1 leave one step for each integer between 0 and the
                    // maximum.
                    progressBarRangeInfo = ProgressBarRangeInfo(value.toFloat(), 0f..maximumValue.toFloat(), (maximumValue - 1).coerceAtLeast(0))
                    // The value is rounded, clamped and jumped to without animation, and it is
                    // reported directly instead of waiting for the scroll flow; returning true
                    // marks the action as handled.
                    setProgress { requested -> val target = requested.roundToInt().coerceIn(0, maximumValue); scrollState.requestScrollToItem(offset + target); currentChange(target); true }
                },
                contentAlignment = Alignment.Center,
            ) {
                // The Box is three rows tall and centers its content, so this one-row band sits
                // behind the middle row.
                Spacer(
                    Modifier.fillMaxWidth().height(rowHeight).background(
                        MaterialTheme.colorScheme.secondaryContainer,
                        RoundedCornerShape(5.dp),
                    ),
                )
                // Snapping to the center makes every fling settle with a single item inside the
                // band.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = scrollState,
                    contentPadding = PaddingValues(vertical = rowHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    flingBehavior = rememberSnapFlingBehavior(scrollState, SnapPosition.Center),
                ) {
                    // Looping wheels get Int.MAX_VALUE items, and starting mid-list keeps both
                    // ends far out of reach.
                    items(if (infinite) Int.MAX_VALUE else maximumValue + 1) { index ->
                        Box(
                            Modifier.fillMaxWidth().height(rowHeight).clickable { scope.launch { scrollState.animateScrollToItem(index) } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = wheelLabels[index % (maximumValue + 1)],
                                modifier = Modifier.graphicsLayer {
                                    // Distance from the band in rows: at half a row of offset the
                                    // first item gets progress 0.5, so alpha 0.86 and scale 0.95;
                                    // rows a full row or more away stay at 0.72 and 0.9.
                                    val itemIndex = index - scrollState.firstVisibleItemIndex
                                    val progress = 1f - abs(itemIndex - (scrollState.firstVisibleItemScrollOffset.toFloat() / rowHeightPixels)).coerceAtMost(1f)
                                    alpha = 0.72f + 0.28f * progress
                                    scaleX = 0.9f + 0.1f * progress
                                    scaleY = scaleX
                                },
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 169 labels cover hours 0..168, and the 0–59 wheels use only the first 60.
 */
private val wheelLabels = List(169) { it.toString().padStart(2, '0') }
