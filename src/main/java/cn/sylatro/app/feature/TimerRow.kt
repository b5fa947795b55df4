/*
 * Renders one active timer as a tappable status line plus a finish-or-cancel button. Running
 * timers show the live countdown from the shared remaining state that tickTimer updates, while
 * paused timers show their stored remaining time. Tapping the line opens the recipe's kitchen page
 * at the timer's step.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import cn.sylatro.app.core.database.ActiveTimer
import cn.sylatro.app.core.database.AppSnapshot

@Composable
fun TimerRow(
    timer: ActiveTimer,
    remaining: MutableLongState,
    snapshot: State<AppSnapshot>,
    controller: NavHostController,
    model: AppViewModel,
) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Any state other than the three listed shows an interrupted message.
        val status = when (timer.state) {
            "RUNNING" -> formatTime(remaining.longValue)
            "PAUSED" -> "已暂停 ${formatTime(timer.remainingMillis)}"
            "FINISHED" -> "计时结束"
            else -> "计时已中断"
        }
        Text("${timer.recipeName} · $status", Modifier.weight(1f).clickable {
            // Checks the snapshot at tap time, so a recipe deleted after this row was composed
            // gets a notice instead of navigation.
            val exists = snapshot.value.recipes.any { it.recipe.id == timer.recipeId }
            if (exists) controller.navigate("kitchen/${timer.recipeId}?step=${timer.stepId}")
            else model.notify("原菜谱已删除，计时仍可取消")
        }.padding(vertical = 12.dp))
        TextButton(onClick = {
            model.run { finishOrCancelTimer(timer, model) }
        }) { TimerActionLabel(timer) }
    }
}
