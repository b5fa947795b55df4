/*
 * Acknowledges the timer by the given timer's token, through the view model's container timer.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ActiveTimer

private class AcknowledgeTimerAction(
    private val vm: AppViewModel,
    private val timer: ActiveTimer,
) {
    suspend operator fun invoke() {
        vm.container.timer.acknowledge(timer.token)
    }
}
