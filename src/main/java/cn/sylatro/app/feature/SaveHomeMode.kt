/*
 * Stores mode and id through saveHome, and failures propagate to the caller.
 */
package cn.sylatro.app.feature

private suspend fun saveHomeMode(vm: AppViewModel, mode: String, id: String) {
    vm.container.preferences.saveHome(mode, id)
}
