/*
 * Shows the recipe list's empty-state message, with text chosen by whether the snapshot holds any
 * recipes.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.sylatro.app.core.database.AppSnapshot

@Composable
internal fun LazyItemScope.RecipesEmptyState(snapshot: AppSnapshot) {
    // With no recipes at all it prompts creating one; otherwise the filters hid every recipe.
    EmptyState(
        if (snapshot.recipes.isEmpty()) "自己的菜谱，从第一道开始" else "没有找到菜谱",
        if (snapshot.recipes.isEmpty()) "点「新建菜谱」，记下家里的拿手菜。" else "试试其他关键词或分类。"
    )
}
