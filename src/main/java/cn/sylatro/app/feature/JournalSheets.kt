/*
 * Holds the pager state for three sheets and their tab indicator as Compose state. progress runs 0
 * to 1 while moving from page from toward page to. Call startDrag, then dragBy, then endDrag.
 * endDrag passes to select, which runs one cancellable animation job in scope: it settles any
 * half-finished move, then goes on to the target page.
 */
package cn.sylatro.app.feature

import android.animation.ValueAnimator

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class JournalSheets(initial: Int, private val scope: CoroutineScope) {
    var selected by mutableIntStateOf(initial)
        private set
    var from by mutableIntStateOf(initial)
        private set
    var to by mutableIntStateOf(initial)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    /**
     * Fractional indicator position: from 1, to 2 and progress 0.25 give 1.25.
     */
    val tabPosition get() = from + (to - from) * progress

    private var animation: Job? = null
    private var dragging = false
    private var distance = 0f

    fun snapTo(page: Int) {
        animation?.cancel()
        dragging = false
        selected = page
        finishAt(page)
    }

    private fun finishAt(page: Int) {
        from = page
        to = page
        progress = 0f
    }

    private suspend fun settle(
        endpoint: Float,
        easing: Easing = FastOutSlowInEasing,
        speed: Float = 0f,
    ) {
        // Example: remaining 0.5 with no release speed uses a divisor of 4, giving 125 ms.
        val remaining = abs(endpoint - progress)
        if (remaining > 0.001f) {
            // Duration scales with the remaining distance and the release speed, never below 55 ms.
            animate(
                progress, endpoint,
                animationSpec = tween(max((remaining * 1_000 / max(speed, 4f)).roundToInt(), 55), easing = easing),
            ) { value, _ -> progress = value }
        }
        // Collapses onto the page reached, so at rest from equals to and progress is zero.
        finishAt(if (endpoint == 1f) to else from)
    }

    fun select(page: Int, releaseSpeed: Float = 0f) {
        if (page !in 0..<3) return
        // Skips a page already settled or already being animated toward; an active drag always
        // goes on so it gets settled.
        if (!dragging && selected == page && (from == to || animation?.isActive == true)) return
        // When system animator durations are disabled, it jumps straight to the page.
        if (!ValueAnimator.areAnimatorsEnabled()) return snapTo(page)
        animation?.cancel()
        val easing = if (dragging) LinearOutSlowInEasing else FastOutSlowInEasing
        dragging = false
        selected = page
        animation = scope.launch {
            if (from != to) {
                // Goes on to to when that is the target, or when past halfway toward a target
                // other than from; otherwise it rolls back.
                val advance = when {
                    page == to -> true
                    page != from && progress >= .5f -> true
                    else -> false
                }
                settle(if (advance) 1f else 0f, easing, releaseSpeed)
            }
            // After settling, from is the current page, and a second leg animates from it to the
            // target.
            if (page != from) {
                to = page
                settle(1f)
            }
        }
    }

    fun startDrag() {
        // A drag begun while an animation runs is ignored.
        dragging = animation?.isActive != true
        distance = 0f
    }

    fun dragBy(fraction: Float) {
        if (!dragging) return
        // Limits keep pages within 0 to 2: negative distance heads to the next page, positive to
        // the previous.
        val minimum = if (from < 2) -1f else 0f
        val maximum = if (from > 0) 1f else 0f
        distance = (distance + fraction).coerceIn(minimum, maximum)
        to = when {
            distance < 0f -> from + 1
            distance > 0f -> from - 1
            else -> from
        }
        progress = abs(distance)
    }

    fun endDrag(commit: Boolean, speed: Float = 0f) {
        // Committing settles on to using the release speed; otherwise it rolls back to from at the
        // default speed.
        if (dragging) select(if (commit) to else from, speed.takeIf { commit } ?: 0f)
    }
}
