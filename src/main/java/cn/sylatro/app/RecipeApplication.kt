/*
 * Creates the container at startup and runs the timer's reconcile on a background IO scope, so
 * onCreate does not wait for it.
 */
package cn.sylatro.app

import android.app.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RecipeApplication : Application() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        scope.launch { container.timer.reconcile() }
    }
}
