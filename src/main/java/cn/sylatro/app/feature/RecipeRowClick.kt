/*
 * Handles a tap on a recipe row as a function object. While selecting, it toggles the recipe in
 * the shared selection. Otherwise it opens the recipe by id.
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.MutableState
import cn.sylatro.app.core.database.Recipe

// 行点击：多选模式下切换选中状态，否则打开菜谱。
internal class RecipeRowClick(
    private val isSelected: Boolean, private val recipe: Recipe, private val onOpen: (String) -> Unit,
    private val selecting: MutableState<Boolean>, private val selected: MutableState<Set<String>>) :
    () -> Unit {
    override fun invoke() {
                // isSelected is fixed at construction. A new set is assigned each time.
                if (selecting.value) selected.value = if (isSelected) selected.value - recipe.id else selected.value + recipe.id
                else onOpen(recipe.id)
    }
}
