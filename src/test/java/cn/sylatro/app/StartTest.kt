/*
 * Launches MainActivity under Robolectric on a 360 by 640 dp extra-high-density screen with native
 * graphics, then walks the bottom navigation. The recipes sheet with its new-recipe control shows
 * first, and the shopping and settings tabs each bring up their own sheet.
 */
package cn.sylatro.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as its launcher does; leaves target/start.png, a picture of the first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    /**
     * Builds and starts MainActivity before each test, so the first assertions see the screen
     * exactly as launched.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnRecipesAndTabsSwitchSheets() {
        compose.onNodeWithText("我的菜谱").assertIsDisplayed()
        compose.onNodeWithTag("newRecipe").assertIsDisplayed()
        compose.picture("start")

        compose.onNodeWithTag("nav-shopping").performClick()
        compose.onNodeWithTag("addShopping").assertIsDisplayed()
        compose.onNodeWithTag("nav-settings").performClick()
        compose.onNodeWithText("分类与标签").assertIsDisplayed()
    }
}
