package cn.sylatro.app.feature

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// 收藏标记的无障碍描述。
internal val RecipesFavoriteDescription: SemanticsPropertyReceiver.() -> Unit = { contentDescription = "已收藏" }
