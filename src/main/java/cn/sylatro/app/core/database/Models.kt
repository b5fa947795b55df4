/*
 * Provides helpers that turn category ids into display paths and descendant sets, check that a
 * category tree is well formed, and pick and order the recipes of a snapshot. filterRecipes always
 * browses first, applying the mode, category scope and sort. Only for a non-blank query does it
 * then build a RecipeSearchIndex over those results. Search only filters, so the browse order is
 * kept.
 */
package cn.sylatro.app.core.database

import java.text.Normalizer
import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

fun normalizeName(value: String): String = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)

fun categoryPath(id: String?, categories: List<Category>): String {
    // Walks up through parentId, inserting each name at the front so the root comes first, e.g.
    // Dessert > Cake > Cheesecake gives "Dessert / Cake / Cheesecake"; seen stops the walk on a
    // cycle, and an unknown id ends it early.
    val parts = mutableListOf<String>(); var current = id; val seen = linkedSetOf<String>()
    while (current != null && seen.add(current)) {
        val category = categories.firstOrNull { it.id == current } ?: break
        parts.add(0, category.name); current = category.parentId
    }
    // A null, unknown or empty chain falls back to the uncategorized label.
    return parts.joinToString(" / ").ifEmpty { "未分类" }
}

fun categoryDescendants(id: String, categories: List<Category>): Set<String> {
    val result = mutableSetOf(id)
    while (true) {
        // any stops at the first child it adds, so the loop repeats until a full pass adds
        // nothing, which also picks up grandchildren listed before their parents.
        val changed = categories.any { it.parentId in result && result.add(it.id) }
        if (!changed) return result
    }
}

fun validateCategories(categories: List<Category>) {
    require(categories.map { it.id }.distinct().size == categories.size) { "分类标识重复" }
    categories.forEach { category ->
        require(category.name.isNotBlank()) { "分类名称不能为空" }
        val seen = linkedSetOf<String>(); var current: Category? = category; var depth = 0
        while (current != null) {
            // Depth counts the category itself plus each ancestor, so a root with two levels below
            // it passes and a fourth level fails.
            require(seen.add(current.id)) { "分类不能循环引用" }; depth += 1; require(depth <= 3) { "分类最多三级" }
            // A dangling parentId throws IllegalStateException via error, while the other checks
            // throw IllegalArgumentException.
            current = current.parentId?.let { parentId -> categories.firstOrNull { it.id == parentId } ?: error("父分类不存在") }
        }
    }
}

fun filterRecipes(
    snapshot: AppSnapshot,
    query: String,
    mode: String,
    categoryId: String?,
    sort: RecipeSort = RecipeSort.MANUAL,
    descending: Boolean = false,
): List<RecipeFull> {
    val browseResult = browseRecipes(snapshot, mode, categoryId, sort, descending)
    if (query.isBlank()) return browseResult
    return RecipeSearchIndex(browseResult, snapshot.categories).search(browseResult, query)
}

internal val searchWhitespace = Regex("\\s+")

fun browseRecipes(
    snapshot: AppSnapshot,
    mode: String,
    categoryId: String?,
    sort: RecipeSort,
    descending: Boolean,
): List<RecipeFull> {
    val scopeIds = categoryId?.let { categoryDescendants(it, snapshot.categories) }
    val ascending: Comparator<RecipeFull> = when (sort) {
        // Pinned first, then manual order, then most recent activity
        RecipeSort.MANUAL -> compareByDescending<RecipeFull> { it.recipe.pinned }.thenBy { it.recipe.sortOrder }
            .thenByDescending { if (mode == "最近使用") it.recipe.lastUsedAt else it.recipe.updatedAt }
        RecipeSort.CREATED -> compareBy { it.recipe.createdAt }
        RecipeSort.UPDATED -> compareBy { it.recipe.updatedAt }
        RecipeSort.NAME -> { val collator = java.text.Collator.getInstance(java.util.Locale.SIMPLIFIED_CHINESE); Comparator { a, b -> collator.compare(a.recipe.name, b.recipe.name) } }
        RecipeSort.COOK -> compareBy { it.recipe.cookMinutes }
    }
    // MANUAL ignores descending; its own pinned and recency parts already run descending.
    val comparator = if (sort != RecipeSort.MANUAL && descending) ascending.reversed() else ascending
    return snapshot.recipes.filter {
        // Favorites mode keeps only favorites, and recently-used mode keeps only recipes with
        // lastUsedAt; any other mode skips this filter.
        !(mode == "收藏" && !it.recipe.favorite) && !(mode == "最近使用" && it.recipe.lastUsedAt == null) &&
            (scopeIds == null || it.recipe.categoryId in scopeIds)
    }.sortedWith(comparator.thenBy { it.recipe.id })
}
