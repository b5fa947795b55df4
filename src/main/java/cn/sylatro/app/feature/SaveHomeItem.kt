package cn.sylatro.app.feature

/**
 * Saves item and category through saveHome. Failures propagate to the calling coroutine.
 */
private suspend fun saveHomeItem(vm: AppViewModel, item: String, category: String) {
    vm.container.preferences.saveHome(item, category)
}
