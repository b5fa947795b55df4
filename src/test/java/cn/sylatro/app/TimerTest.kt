/*
 * Drives the app's recipe timer through its container under Robolectric and checks three outputs
 * together: the timer row read through the DAO, the posted notification and the scheduled alarm.
 * Time moves only when advance idles the main looper, so every remaining time below is exact. One
 * test follows a timer from start to acknowledgement; the other covers stale tokens and reboots.
 */
package cn.sylatro.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.timer.remainingMillis
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    private val app = ApplicationProvider.getApplicationContext<RecipeApplication>()
    private val container = app.container
    private val dao = container.db.dao()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun close() = container.db.close()

    /**
     * Runs queued main-looper work while moving the Robolectric clock forward by that many
     * seconds, which is how the timer sees time pass.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The notification's own layout, inflated. */
    private fun notificationView() = notifications.getNotification(1).contentView.apply(app, FrameLayout(app))
    /**
     * Looks a view up by id in the layout of notification 1; a missing notification or view makes
     * the call throw, which the polling loop below relies on.
     */
    private fun notificationText(id: Int) = notificationView().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun timerRunsPausesResumesAndFinishesThroughItsAlarm() = runBlocking {
        val recipe = Recipe(name = "卤蛋")
        container.repository.save(RecipeFull(recipe, emptyList(), listOf(RecipeStep(recipeId = recipe.id, content = "煮", timerSeconds = 90)), emptyList()))
        val full = container.repository.snapshot.first().recipes.single()
        container.timer.start(full, full.steps.single(), 90)
        assertEquals(90_000L, remainingMillis(dao.timer()!!))
        assertEquals("卤蛋", notificationText(R.id.timer_recipe))
        assertEquals("第 1 步 · 计时中", notificationText(R.id.timer_status))
        // While running, a chronometer counts down to the deadline.
        val countdown = notificationView().findViewById<Chronometer>(R.id.timer_countdown)!!
        assertEquals(dao.timer()!!.deadlineElapsed to true, countdown.base to countdown.isCountDown)

        advance(30)
        container.timer.pause()
        advance(100)
        // Trace: 90 s minus the 30 s that ran leaves 60,000 ms; the 100 s spent paused take
        // nothing off, and 60 s shows as 01:00.
        assertEquals("PAUSED" to 60_000L, dao.timer()!!.let { it.state to remainingMillis(it) })
        assertEquals("01:00", notificationText(R.id.timer_remaining))
        assertNull(alarms.peekNextScheduledAlarm())

        container.timer.resume()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.triggerAtMs)
        advance(60)
        // The alarm is fired by hand once the 60 s have passed, and idling the main looper then
        // delivers it to the receiver.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver reconciles on a background thread: it withdraws the notification, then posts it again.
        var waited = 0
        // Polls every 10 ms for at most 500 tries, about five seconds; runCatching absorbs the
        // moments when the notification is withdrawn and the lookup throws.
        while (runCatching { notificationText(R.id.timer_status) }.getOrNull() != "第 1 步 · 计时结束" && waited++ < 500) Thread.sleep(10)
        assertEquals("第 1 步 · 计时结束", notificationText(R.id.timer_status))
        val finished = dao.timer()!!
        assertEquals("FINISHED", finished.state)

        // Acknowledging with the finished row's own token deletes the row and clears every
        // notification.
        container.timer.acknowledge(finished.token)
        assertNull(dao.timer())
        assertEquals(0, notifications.size())
    }

    @Test
    fun aRebootInterruptsARunningTimerOnlyAndAStaleTokenAcknowledgesNothing() = runBlocking {
        val recipe = Recipe(name = "米饭")
        val step = RecipeStep(recipeId = recipe.id, content = "焖")
        container.repository.save(RecipeFull(recipe, emptyList(), listOf(step), emptyList()))
        val full = container.repository.snapshot.first().recipes.single()
        container.timer.start(full, step, 60)
        val first = dao.timer()!!
        container.timer.change(30)
        // The token read before change is acknowledged, yet the row stays running with 30 seconds,
        // so that token no longer matches.
        container.timer.acknowledge(first.token)
        assertEquals("RUNNING" to 30L, dao.timer()!!.let { it.state to it.durationSeconds })
        container.timer.pause()
        // Writing Settings.Global.BOOT_COUNT is how the test makes reconcile see a reboot; a
        // paused timer keeps its state through it.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        container.timer.reconcile()
        assertEquals("PAUSED", dao.timer()!!.state)
        container.timer.resume()
        // With the timer running again, a second boot count change makes reconcile mark it
        // interrupted and leave no alarm behind.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        container.timer.reconcile()
        assertEquals("INTERRUPTED", dao.timer()!!.state)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
