/*
 * Groups recipes, categories, tags and shopping items into one value; unlike AppSnapshot it has no
 * timer or trash.
 */
package cn.sylatro.app.core.backup

import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag

data class BackupData(
    val recipes: List<RecipeFull>,
    val categories: List<Category>,
    val tags: List<Tag>,
    val shopping: List<ShoppingItem>
)
