/*
 * Acknowledges a finished timer by its token; any other state cancels the current timer.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ActiveTimer

internal suspend fun finishOrCancelTimer(timer: ActiveTimer, vm: AppViewModel) {
    if (timer.state == "FINISHED") vm.container.timer.acknowledge(timer.token)
    else vm.container.timer.cancel()
}
