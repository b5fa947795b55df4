/*
 * Kitchen mode: the recipe's steps one under another, opened at the chosen step. A step starts its
 * own seconds or a time set in TimeSheet. The step that owns the timer shows it with pause or
 * resume, a change of time, and cancel, or acknowledge once the time is up.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.ActiveTimer
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeStep

@Composable
fun KitchenScreen(
    vm: AppViewModel,
    full: RecipeFull,
    stepId: String?,
    timer: ActiveTimer?,
    remaining: MutableLongState,
    onBack: () -> Unit,
) {
    val steps = remember(full.steps) { full.steps.sortedBy { it.sortOrder } }
    // An unknown or empty step id opens the list at the first step.
    val list = rememberLazyListState(steps.indexOfFirst { it.id == stepId }.coerceAtLeast(0))
    // The step whose time is being set in the sheet.
    var setting by remember { mutableStateOf<RecipeStep?>(null) }
    fun timerOf(s: RecipeStep) = timer?.takeIf { it.recipeId == full.recipe.id && it.stepId == s.id }
    Column(Modifier.fillMaxSize()) {
        PageTitle(full.recipe.name, onBack)
        if (steps.isEmpty()) EmptyState("还没有步骤", "编辑菜谱添加步骤后，就能在这里计时。")
        LazyColumn(Modifier.weight(1f), list, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(steps, key = { it.id }) { s ->
                MoshoSticker(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionLabel(listOfNotNull("第 ${s.sortOrder + 1} 步", s.heat.takeIf { it != "未指定" }).joinToString(" · "))
                        Text(s.content, style = MaterialTheme.typography.titleLarge)
                        val own = timerOf(s)
                        if (own == null) Row {
                            s.timerSeconds?.let { seconds ->
                                Button({ vm.run { vm.container.timer.start(full, s, seconds) } }) { Text("开始计时 ${formatTime(seconds * 1000)}") }
                            }
                            TextButton({ setting = s }) { Text("设定时间") }
                        } else {
                            Text(
                                when (own.state) {
                                    "RUNNING" -> formatTime(remaining.longValue)
                                    "PAUSED" -> "已暂停 ${formatTime(own.remainingMillis)}"
                                    "FINISHED" -> "计时结束"
                                    else -> "计时已中断"
                                },
                                style = MaterialTheme.typography.headlineMedium,
                            )
                            Row {
                                if (own.state == "RUNNING" || own.state == "PAUSED") {
                                    TextButton({ vm.run { ToggleTimerAction(own, vm)() } }) { Text(if (own.state == "RUNNING") "暂停" else "继续") }
                                    TextButton({ setting = s }) { Text("修改时间") }
                                }
                                TextButton({ vm.run { finishOrCancelTimer(own, vm) } }) { TimerActionLabel(own) }
                            }
                        }
                    }
                }
            }
        }
    }
    setting?.let { s ->
        TimeSheet(s.timerSeconds ?: 60, { setting = null }) { seconds ->
            // The step's own timer gets the new time; any other step starts one.
            val own = timerOf(s)
            vm.run { if (own != null) ChangeTimerAction(vm, seconds)() else vm.container.timer.start(full, s, seconds) }
            setting = null
        }
    }
}
