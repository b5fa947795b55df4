/*
 * Shows an empty-list placeholder in a lazy list. The title and hint depend on whether the
 * snapshot holds any recipes.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.sylatro.app.core.database.AppSnapshot

// 空状态占位项：无菜谱与筛选无结果分别提示。
internal class RecipesScreenEmptyItem(private val snapshot: AppSnapshot) {
    @Composable
    fun LazyItemScope.Content() {
                    // If recipes exist, an empty list means the filter matched nothing.
                    EmptyState(
                        if (snapshot.recipes.isEmpty()) "自己的菜谱，从第一道开始" else "没有找到菜谱",
                        if (snapshot.recipes.isEmpty()) "点「新建菜谱」，记下家里的拿手菜。" else "试试其他关键词或分类。",
                    )
    }
}
