/*
 * Renders one category row in a lazy list, and the class itself is the item-content lambda that
 * takes the row index. The headline joins the parent name and the category's own name, so parent
 * "Baking" and "Bread" read "Baking / Bread". When parentId is null or the parent can't be found
 * in the snapshot, it shows the bare name. The supporting line counts the snapshot recipes that
 * carry this categoryId. Edit and delete only write the category into shared state, which the
 * caller watches.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import cn.sylatro.app.R
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category

/**
 * Item content for the category list in TaxonomyScreen.
 */
class CategoryItemContent(
    private val items: List<Category>,
    private val snapshot: AppSnapshot,
    private val categoryState: MutableState<Category?>,
    private val removingCategoryState: MutableState<Category?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and an index out of range throws.
        val category = items[index]
        ListItem(
            headlineContent = {
                val parentName = category.parentId?.let { id -> snapshot.category(id)?.name }
                Text(parentName?.let { "$it / ${category.name}" } ?: category.name)
            },
            supportingContent = {
                val recipeCount = snapshot.recipes.count { it.categoryId == category.id }
                Text(
                    stringResource(
                    R.string.recipe_category_supporting,
                    category.type.displayName,
                    recipeCount,
                )
            )
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = {
                        categoryState.value = category
                    }) { Text(stringResource(R.string.edit)) }
                    // Delete only marks the category as pending removal, and nothing is removed
                    // here.
                    TextButton(onClick = { removingCategoryState.value = category }) {
                        Text(stringResource(R.string.delete))
                    }
                }
            },
        )
    }
}
