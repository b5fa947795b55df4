/*
 * Uses the same FINISHED test as handleTimerAction, so 确认 marks the acknowledge path and 取消 the
 * cancel path.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.sylatro.app.core.database.ActiveTimer

/** 计时动作按钮上的文案。 */
@Composable
internal fun RowScope.TimerButtonLabel(timer: ActiveTimer) {
    Text(if (timer.state == "FINISHED") "确认" else "取消")
}
