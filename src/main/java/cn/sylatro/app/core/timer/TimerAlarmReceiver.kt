package cn.sylatro.app.core.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.sylatro.app.RecipeApplication
import kotlinx.coroutines.launch

/** Woken by the timer's alarm: the timer is reconciled, which marks it finished. */
class TimerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as RecipeApplication
        val pending = goAsync()
        app.scope.launch {
            try { app.container.timer.reconcile() } finally { pending.finish() }
        }
    }
}
