package cn.sylatro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.File

/**
 * Brings a node that a lazy list has not composed yet into view. Without an index the last
 * match wins, so a dialog's or sheet's button is taken before the page's own.
 */
fun ComposeTestRule.reach(matcher: SemanticsMatcher, index: Int? = null): SemanticsNodeInteraction {
    if (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
        val lists = onAllNodes(hasScrollToNodeAction() and !hasTestTag("mainPager"))
        for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) break
    }
    val nodes = onAllNodes(matcher)
    return nodes[index ?: nodes.fetchSemanticsNodes().lastIndex].also { node -> runCatching { node.performScrollTo() } }
}

/** Leaves target/<name>.png, a picture of what the activity's window shows. */
fun AndroidComposeTestRule<*, MainActivity>.picture(name: String) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
