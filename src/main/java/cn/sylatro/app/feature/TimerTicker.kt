/*
 * Publishes a timer's remaining milliseconds into a Compose state, waking at each whole-second
 * boundary until zero.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.MutableLongState
import cn.sylatro.app.core.database.ActiveTimer
import cn.sylatro.app.core.timer.remainingMillis
import kotlinx.coroutines.delay

internal suspend fun tickTimer(activeTimer: ActiveTimer, remaining: MutableLongState) {
    while (true) {
        val value = remainingMillis(activeTimer).also { remaining.longValue = it }
        // Zero is published before returning; otherwise 2,500 ms left sleeps 500 ms, and 2,000 ms
        // sleeps 1,000 ms.
        if (value == 0L) return
        // Sleep until the remaining time crosses the next whole second.
        delay(((value - 1L) % 1_000L) + 1L)
    }
}
