/*
 * Lists the paper colours a quick-note card can use, each with its tint.
 */
package cn.sylatro.app.feature

import androidx.compose.ui.graphics.Color

/** 快记卡的纸色。 */
enum class NotePaper(val tint: Color) {
    Wheat(Color(0xFFE9CD88)),
    Apricot(Color(0xFFEFD8B8)),
    Sage(Color(0xFFCBD3AE)),
    Rose(Color(0xFFE8C5B7)),
}
