package cn.sylatro.app.feature

import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.categoryPath

// Orders categories by their full path within the snapshot's category tree.
class TaxonomyCategoryComparator(private val snapshot: AppSnapshot) : Comparator<Category> {
    /**
     * Both paths are rebuilt on every comparison, and categories whose paths are equal compare as
     * equal.
     */
    override fun compare(a: Category, b: Category): Int = compareValues(categoryPath(a.id, snapshot.categories), categoryPath(b.id, snapshot.categories))
}
