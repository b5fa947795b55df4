/*
 * Delegates straight to the container's timer controller to reconcile timer state.
 */
package cn.sylatro.app.feature

/**
 * 让计时控制器对账当前计时器状态。
 */
suspend fun reconcileTimers(vm: AppViewModel) {
    vm.container.timer.reconcile()
}
