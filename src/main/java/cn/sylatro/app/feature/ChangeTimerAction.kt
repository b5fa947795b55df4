/*
 * Passes the new seconds to the container timer's change call.
 */
package cn.sylatro.app.feature

internal class ChangeTimerAction(
    private val vm: AppViewModel,
    private val seconds: Long,
) {
    suspend operator fun invoke() {
        vm.container.timer.change(seconds)
    }
}
