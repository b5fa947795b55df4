/*
 * Passes the changed value to the container timer's change call.
 */
package cn.sylatro.app.feature

internal class ChangeTimerAction(
    private val vm: AppViewModel,
    private val changed: Long,
) {
    suspend operator fun invoke() {
        vm.container.timer.change(changed)
    }
}
