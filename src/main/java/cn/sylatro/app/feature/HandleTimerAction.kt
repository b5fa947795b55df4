/*
 * Acknowledges a FINISHED timer by its token; any other state cancels the controller's current
 * timer instead.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ActiveTimer

/** 计时动作：已结束的计时器确认完成，否则取消当前计时。 */
internal suspend fun handleTimerAction(timer: ActiveTimer, vm: AppViewModel) {
    if (timer.state == "FINISHED") {
        vm.container.timer.acknowledge(timer.token)
    } else {
        vm.container.timer.cancel()
    }
}
