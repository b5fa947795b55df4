package cn.sylatro.app.feature

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.ActiveTimer
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.timer.remainingMillis

/**
 * One row per active timer: the label opens the recipe's kitchen step, and the trailing button
 * hands the timer to handleTimerAction.
 */
class TimerRowContent(
    private val timer: ActiveTimer,
    private val snapshotState: State<AppSnapshot>,
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val now: MutableLongState
) {
    @Composable
    fun Content() {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only RUNNING reads the shared clock, so just running rows change as now
            // ticks. PAUSED shows the stored remainder, and any state outside the three named ones
            // falls to the interrupted text.
            val status = when (timer.state) {
                "RUNNING" -> formatTime(remainingMillis(timer, now.longValue))
                "PAUSED" -> "已暂停 ${formatTime(timer.remainingMillis)}"
                "FINISHED" -> "计时结束"
                else -> "计时已中断"
            }
            // Opens the kitchen step only while the timer's recipe still exists
            val onClick: () -> Unit = remember(
                snapshotState,
                timer,
                nav,
                vm
            ) {
                {
                    // If the recipe is gone, only a notice is shown and nothing is navigated.
                    if (snapshotState.value.recipes.any { it.recipe.id == timer.recipeId }) nav.navigate("kitchen/${timer.recipeId}?step=${timer.stepId}") else vm.notify("原菜谱已删除，计时仍可取消")
                }
            }
            val onRun: () -> Unit = remember(
                vm,
                timer
            ) {
                {
                    vm.run { handleTimerAction(timer, vm) }
                }
            }
            Text(
                "${timer.recipeName} · $status",
                // The label takes all width left over, keeping the button at the row's end.
                modifier = Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 12.dp)
            )
            TextButton(onClick = onRun) {
                TimerButtonLabel(timer)
            }
        }
    }
}
