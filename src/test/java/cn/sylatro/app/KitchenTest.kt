package cn.sylatro.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeStep
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Kitchen mode and the step timer, driven through the activity. 320dp wide: the time sheet is a dialog window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
class KitchenTest {
    private val app = ApplicationProvider.getApplicationContext<RecipeApplication>()
    private val container = app.container
    private val recipe = Recipe(name = "卤蛋")
    private val steps = listOf(
        RecipeStep(recipeId = recipe.id, content = "鸡蛋冷水下锅"),
        RecipeStep(recipeId = recipe.id, content = "小火慢煮", heat = "小火", timerSeconds = 90, sortOrder = 1),
    )

    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() = runBlocking { container.repository.save(RecipeFull(recipe, emptyList(), steps, emptyList())) }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @After
    fun close() = container.db.close()

    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()

    /**
     * Moves the device clock and the screen's clock on together. Each tap's timer change is seen on
     * screen first, since it reads the clock when its database work comes back.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.mainClock.advanceTimeBy(seconds * 1000)
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The app as the countdown notification's tap opens it. */
    private fun tapNotification() = shadowOf(notifications.getNotification(1).contentIntent).savedIntent

    @Test
    fun stepTimerRunsPausesChangesFinishesAndIsAcknowledgedFromTheBanner() {
        ActivityScenario.launch(MainActivity::class.java)
        click("卤蛋")
        click("生成制作单")
        // The kitchen opens at the first step.
        shows("鸡蛋冷水下锅")
        click("开始计时 01:30")
        shows("卤蛋 · 01:30")
        advance(30)
        shows("卤蛋 · 01:00")
        click("暂停")
        shows("卤蛋 · 已暂停 01:00")
        advance(100)
        shows("卤蛋 · 已暂停 01:00")
        click("继续")
        shows("卤蛋 · 01:00")
        advance(20)
        shows("卤蛋 · 00:40")
        click("修改时间")
        compose.onNodeWithTag("timer-分钟").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        compose.onNodeWithTag("timer-秒").performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        click("开始计时")
        shows("卤蛋 · 02:00")
        // The banner shows above every page and leads back to the timer's step.
        click("返回")
        click("返回")
        compose.onNodeWithTag("nav-shopping").performClick()
        shows("卤蛋 · 02:00")
        // Time is up: the alarm fires and the timer finishes.
        advance(120)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shows("卤蛋 · 计时结束")
        assertEquals("第 2 步 · 计时结束", shadowOf(notifications.getNotification(1)).contentText)
        compose.onNode(hasText("卤蛋 · 计时结束")).performClick()
        shows("小火慢煮")
        click("确认")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("卤蛋 ·", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(null, runBlocking { container.db.dao().timer() })
        // A timer set with the sheet, then cancelled.
        click("设定时间")
        click("开始计时")
        shows("卤蛋 · 01:30")
        click("取消")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("卤蛋 ·", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("开始计时 01:30").assertExists()
    }

    @Test
    fun theNotificationOpensTheTimersStepOrSaysItsRecipeIsGone() {
        // A first step longer than the screen, so the timer's step shown first leaves it out of view.
        val long = RecipeFull(recipe, emptyList(), listOf(steps[0].copy(content = "鸡蛋冷水下锅" + "，慢慢加热".repeat(80)), steps[1]), emptyList())
        runBlocking { container.repository.save(long); container.timer.start(long, steps[1], 90) }
        val scenario = ActivityScenario.launch<MainActivity>(tapNotification())
        shows("小火慢煮")
        compose.onNodeWithText("小火慢煮").assertIsDisplayed()
        // The list starts past the first step's beginning.
        assert(compose.onNodeWithText("鸡蛋冷水下锅", substring = true).fetchSemanticsNode().positionInRoot.y < 0)
        // While the app runs, the tap comes as a new intent.
        click("返回")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tapNotification()) }
        shows("小火慢煮")
        click("返回")
        click("卤蛋")
        click("删除")
        click("确定")
        shows("0 道菜谱")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tapNotification()) }
        shows("原菜谱已删除，可在计时条上管理计时器")
    }

    @Test
    fun aTimerWhoseTimeRanOutWhileAwayIsFinishedAtStart() {
        runBlocking { container.timer.start(container.db.dao().recipes().single(), steps[1], 90) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        ActivityScenario.launch(MainActivity::class.java)
        shows("卤蛋 · 计时结束")
    }
}
