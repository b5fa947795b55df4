/*
 * Cancels the timer held by the view model's container.
 */
package cn.sylatro.app.feature

private class CancelTimerAction(private val vm: AppViewModel) {
    suspend operator fun invoke() {
        vm.container.timer.cancel()
    }
}
