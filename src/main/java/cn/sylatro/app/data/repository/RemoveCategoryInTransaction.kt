/*
 * Deletes a category after moving its direct children up to its parent; an unknown id changes
 * nothing.
 */
package cn.sylatro.app.data.repository

internal suspend fun LocalRepository.removeCategoryInTransaction(id: String) {
    val all = dao.categories()
        val target = all.firstOrNull { it.id == id } ?: return
        all.filter { it.parentId == id }
            .map { it.copy(parentId = target.parentId) }
            .also { dao.putCategories(it) }
        dao.deleteCategory(id)
    }
