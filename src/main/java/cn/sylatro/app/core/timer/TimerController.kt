package cn.sylatro.app.core.timer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import cn.sylatro.app.R
import cn.sylatro.app.core.database.ActiveTimer
import cn.sylatro.app.core.database.RecipeDatabase
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.newId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Time left: counted down to the deadline while running, stored while paused, none otherwise. */
fun remainingMillis(timer: ActiveTimer, now: Long = SystemClock.elapsedRealtime()): Long = when (timer.state) {
    "RUNNING" -> (timer.deadlineElapsed - now).coerceAtLeast(0)
    "PAUSED" -> timer.remainingMillis
    else -> 0
}

/**
 * The one step timer. Its state lives in the database; every change takes the shared gate, gets a
 * new token, and then sets the platform alarm (while running) and the countdown notification.
 */
class TimerController(private val context: Context, db: RecipeDatabase, private val gate: Mutex) {
    private val dao = db.dao()
    private val alarms = context.getSystemService(AlarmManager::class.java)!!
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val alarmIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, TimerAlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE,
    )

    suspend fun start(full: RecipeFull, step: RecipeStep, seconds: Long) = update {
        ActiveTimer(
            recipeId = full.recipe.id, stepId = step.id, recipeName = full.recipe.name,
            stepTitle = "第 ${full.steps.sortedBy { it.sortOrder }.indexOfFirst { it.id == step.id } + 1} 步",
            durationSeconds = seconds, deadlineElapsed = now() + seconds * 1000, bootCount = bootCount(),
        )
    }

    suspend fun pause() = update { timer ->
        if (timer?.state != "RUNNING") timer
        else timer.copy(state = "PAUSED", remainingMillis = remainingMillis(timer, now()), token = newId())
    }

    suspend fun resume() = update { timer ->
        if (timer?.state != "PAUSED") timer
        else timer.copy(state = "RUNNING", deadlineElapsed = now() + timer.remainingMillis, bootCount = bootCount(), token = newId())
    }

    /** Runs the current timer again for the given seconds. */
    suspend fun change(seconds: Long) = update { timer ->
        timer?.copy(
            state = "RUNNING", durationSeconds = seconds, deadlineElapsed = now() + seconds * 1000,
            bootCount = bootCount(), remainingMillis = 0, token = newId(),
        )
    }

    suspend fun cancel() = update { null }

    /** Clears the timer only if it is still the one the user saw, by its token. */
    suspend fun acknowledge(token: String) = update { timer -> if (timer?.token == token) null else timer }

    /**
     * A running timer whose deadline has passed is finished; one that was running before a reboot
     * has lost its clock and is interrupted. Called at app start and by the alarm.
     */
    suspend fun reconcile() = update { timer ->
        when {
            timer?.state != "RUNNING" -> timer
            timer.bootCount != bootCount() -> timer.copy(state = "INTERRUPTED", token = newId())
            timer.deadlineElapsed <= now() -> timer.copy(state = "FINISHED", token = newId())
            else -> timer
        }
    }

    /** Withdraws the platform's alarm and notification for the timer. */
    fun cancelPlatformAlarm() {
        alarms.cancel(alarmIntent)
        notifications.cancel(NOTIFICATION_ID)
    }

    private suspend fun update(change: (ActiveTimer?) -> ActiveTimer?) = gate.withLock {
        val current = dao.timer()
        val next = change(current)
        if (next == null) dao.clearTimer() else if (next != current) dao.putTimer(next)
        cancelPlatformAlarm()
        if (next?.state == "RUNNING") {
            alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.deadlineElapsed, alarmIntent)
        }
        next?.let(::notify)
    }

    private fun notify(timer: ActiveTimer) {
        notifications.createNotificationChannel(NotificationChannel(CHANNEL, "计时器", NotificationManager.IMPORTANCE_HIGH))
        val running = timer.state == "RUNNING"
        val finished = timer.state == "FINISHED"
        val status = when (timer.state) {
            "RUNNING" -> "计时中"
            "PAUSED" -> "已暂停"
            "FINISHED" -> "计时结束"
            else -> "计时已中断"
        }
        val views = RemoteViews(context.packageName, R.layout.notification_timer).apply {
            setTextViewText(R.id.timer_recipe, timer.recipeName)
            setTextViewText(R.id.timer_status, "${timer.stepTitle} · $status")
            setChronometer(R.id.timer_countdown, timer.deadlineElapsed, null, running)
            setChronometerCountDown(R.id.timer_countdown, true)
            setViewVisibility(R.id.timer_countdown, if (running) View.VISIBLE else View.GONE)
            setTextViewText(R.id.timer_remaining, DateUtils.formatElapsedTime((remainingMillis(timer, now()) + 999) / 1000))
            setViewVisibility(R.id.timer_remaining, if (running) View.GONE else View.VISIBLE)
        }
        // The tap opens the app at the timer's recipe step.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra(EXTRA_RECIPE_ID, timer.recipeId).putExtra(EXTRA_STEP_ID, timer.stepId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_timer)
            .setContentTitle(timer.recipeName)
            .setContentText("${timer.stepTitle} · $status")
            .setCustomContentView(views)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCategory(if (finished) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STOPWATCH)
            .setOngoing(!finished)
            .setSilent(!finished)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        notifications.notify(NOTIFICATION_ID, notification)
    }

    private fun now() = SystemClock.elapsedRealtime()

    private fun bootCount() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    companion object {
        const val EXTRA_RECIPE_ID = "recipeId"
        const val EXTRA_STEP_ID = "stepId"
        private const val CHANNEL = "timer"
        private const val NOTIFICATION_ID = 1
    }
}
