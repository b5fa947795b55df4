/*
 * Labels the timer button to match finishOrCancelTimer: "确认" for a finished timer, "取消" for any
 * other state.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.sylatro.app.core.database.ActiveTimer

@Composable
internal fun RowScope.TimerActionLabel(timer: ActiveTimer) {
    Text(if (timer.state == "FINISHED") "确认" else "取消")
}
