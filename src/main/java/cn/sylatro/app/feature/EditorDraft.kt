/*
 * Holds an editable copy of a RecipeFull as Compose snapshot state, so screens reading these
 * fields recompose when edits change them. Each field starts from the original. The dirty getter
 * compares every field back against that original, and build copies the edited values into a new
 * RecipeFull. Minute fields stay as text until build parses them, and build throws if that text is
 * not a non-negative integer. Reordering ingredients first removes the item at from and then
 * inserts it at to, so moving from 0 to 2 in [a, b, c] gives [b, c, a].
 */
package cn.sylatro.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.Tag

/** 编辑草稿：以 Compose 状态保存的可编辑副本。 */
class EditorDraft(val original: RecipeFull) {
    var name by mutableStateOf(original.recipe.name)
    var description by mutableStateOf(original.recipe.description)
    var preparation by mutableStateOf(original.recipe.preparation)
    var coverPath by mutableStateOf(original.recipe.coverPath)
    var categoryId by mutableStateOf(original.recipe.categoryId)
    /**
     * Minutes are held as text so the field can be blank or half typed; null becomes "" and 15
     * becomes "15".
     */
    var prepare by mutableStateOf(original.recipe.prepareMinutes?.toString().orEmpty())
    var cook by mutableStateOf(original.recipe.cookMinutes?.toString().orEmpty())
    /**
     * Ingredients and seasonings are edited separately, but build joins them into one list with
     * the food ingredients first.
     */
    val ingredients: SnapshotStateList<RecipeIngredient> =
        mutableStateListOf<RecipeIngredient>().apply { addAll(original.foodIngredients) }
    val seasonings: SnapshotStateList<RecipeIngredient> =
        mutableStateListOf<RecipeIngredient>().apply { addAll(original.seasonings) }
    /**
     * Steps are sorted by sortOrder so their position in the list matches; dirty sorts the
     * original the same way, so an untouched draft is not reported as changed.
     */
    val steps: SnapshotStateList<RecipeStep> =
        mutableStateListOf<RecipeStep>().apply { addAll(original.steps.sortedBy { it.sortOrder }) }
    val tags: SnapshotStateList<Tag> = mutableStateListOf<Tag>().apply { addAll(original.tags) }

    /**
     * The index refers to the list's current order, and an index outside the list throws.
     */
    fun updateIngredient(index: Int, ingredient: RecipeIngredient) { ingredients[index] = ingredient }
    fun removeIngredient(index: Int) { ingredients.removeAt(index) }
    /** Moves an ingredient to another position; a target outside the list does nothing. */
    fun moveIngredient(from: Int, to: Int) { if (to in ingredients.indices) ingredients.add(to, ingredients.removeAt(from)) }

    /** 相对原值是否有改动。 */
    val dirty: Boolean
        get() =
            preparation != original.recipe.preparation || name != original.recipe.name ||
                description != original.recipe.description || coverPath != original.recipe.coverPath ||
                categoryId != original.recipe.categoryId ||
                prepare != original.recipe.prepareMinutes?.toString().orEmpty() ||
                cook != original.recipe.cookMinutes?.toString().orEmpty() ||
                ingredients.toList() != original.foodIngredients ||
                seasonings.toList() != original.seasonings ||
                steps.toList() != original.steps.sortedBy { it.sortOrder } || tags.toList() != original.tags

    /** 用当前编辑内容生成新的 RecipeFull；食材与调料合并为一个列表。 */
    fun build(): RecipeFull = RecipeFull(
        original.recipe.copy(
            name = name,
            description = description,
            preparation = preparation,
            coverPath = coverPath,
            categoryId = categoryId,
            prepareMinutes = prepare.toMinutesOrNull(),
            cookMinutes = cook.toMinutesOrNull(),
        ),
        ingredients.toList() + seasonings.toList(),
        steps.toList(),
        tags.toList(),
    )

    /**
     * Blank text gives null, so the time is left unset; "20" gives 20, while "-5" or "abc" throws
     * IllegalStateException and makes build fail.
     */
    private fun String.toMinutesOrNull(): Int? {
        if (isBlank()) return null
        return toIntOrNull()?.takeIf { it >= 0 } ?: error("时间须为非负整数分钟")
    }
}
