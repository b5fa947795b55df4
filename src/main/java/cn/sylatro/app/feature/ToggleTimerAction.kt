/*
 * Pauses the timer when the given timer's state is RUNNING and resumes it in every other state.
 */
package cn.sylatro.app.feature

import cn.sylatro.app.core.database.ActiveTimer

internal class ToggleTimerAction(
    private val timer: ActiveTimer,
    private val vm: AppViewModel,
) {
    suspend operator fun invoke() {
        if (timer.state == "RUNNING") {
            vm.container.timer.pause()
        } else {
            vm.container.timer.resume()
        }
    }
}
