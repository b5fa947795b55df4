package cn.sylatro.app.feature

/**
 * Saves mode and category through saveHome. Failures propagate to the calling coroutine.
 */
private suspend fun saveHomeItem(vm: AppViewModel, mode: String, category: String) {
    vm.container.preferences.saveHome(mode, category)
}
