/*
 * Bundles the lists and the optional timer into one value; every field defaults to empty or null.
 */
package cn.sylatro.app.core.database

data class AppSnapshot(
    val recipes: List<RecipeFull> = emptyList(),
    val categories: List<Category> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val shopping: List<ShoppingItem> = emptyList(),
    val timer: ActiveTimer? = null,
    val trash: List<RecipeFull> = emptyList()
)
