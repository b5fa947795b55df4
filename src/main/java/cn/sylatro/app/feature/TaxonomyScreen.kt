/*
 * Shows an editable list of recipe categories and tags. Categories are sorted with a comparator
 * built from the snapshot and indented by their ancestor count, and tags are listed below them.
 * Screen-level state holds the category or tag currently being edited or deleted, and a non-null
 * value shows the matching dialog. Saves and deletes are passed to vm.run. The category editor
 * keeps its own name, parent and saving state, and switches between an AlertDialog and a
 * CategorySheet for picking the parent.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Tag
import cn.sylatro.app.core.database.categoryDescendants
import java.util.UUID

@Composable
fun TaxonomyScreen(vm: AppViewModel, snapshot: AppSnapshot, onBack: () -> Unit) {
    // A new category gets a fresh UUID, an empty name and no parent. The empty name is what makes
    // the editor title read as a new category.
    var categoryToEdit by remember { mutableStateOf<Category?>(null) }
    var tagToEdit by remember { mutableStateOf<Tag?>(null) }
    // The typed tag name is kept apart from tagToEdit, so the tag itself is unchanged until
    // saveTag receives both the tag and the new name. It is reset or preloaded each time a tag is
    // opened.
    var tagName by remember { mutableStateOf("") }
    var categoryToDelete by remember { mutableStateOf<Category?>(null) }
    var tagToDelete by remember { mutableStateOf<Tag?>(null) }

    Column {
        PageTitle("分类与标签", onBack)
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                NewCategoryRow {
                    categoryToEdit = Category(id = UUID.randomUUID().toString(), name = "", parentId = null)
                }
            }
            // Keying rows by id keeps each row's identity when the snapshot changes. LazyColumn
            // requires these keys to be unique.
            items(snapshot.categories.sortedWith(TaxonomyCategoryComparator(snapshot)), key = { it.id }) { category ->
                CategoryItem(category, snapshot, { categoryToEdit = it }, { categoryToDelete = it })
            }
            // The placeholder goes below the new-category row, so adding is still possible when
            // the list is empty.
            if (snapshot.categories.isEmpty()) {
                item { Text("暂无分类") }
            }
            item {
                NewTagRow {
                    tagToEdit = Tag(id = UUID.randomUUID().toString(), name = "")
                    tagName = ""
                }
            }
            items(snapshot.tags, key = { it.id }) { tag ->
                TagItem(tag, { tagToEdit = it; tagName = it.name }, { tagToDelete = it })
            }
        }
    }
    // The dialogs sit outside the Column, so they overlay the whole screen and not a list row.
    categoryToEdit?.let {
        CategoryEditorDialog(
            vm = vm,
            categories = snapshot.categories,
            category = it,
            onDismiss = { categoryToEdit = null },
            onSaved = { categoryToEdit = null }
        )
    }
    tagToEdit?.let { tag ->
        AlertDialog(
            onDismissRequest = { tagToEdit = null },
            confirmButton = {
                TextButton({ vm.run({ tagToEdit = null }) { vm.saveTag(tag, tagName) } }) { Text("保存") }
            },
            dismissButton = { TextButton({ tagToEdit = null }) { Text("取消") } },
            title = { Text("标签名称") },
            text = { Field(tagName, "标签名称") { tagName = it } }
        )
    }
    categoryToDelete?.let {
        Confirm("删除分类", "“${it.name}”中的菜谱将改为未分类，直属子分类提升一级；菜谱不会删除。", { categoryToDelete = null }) {
            // The target is cleared first so the confirmation closes at once. The lambda still
            // holds the category through `it`.
            categoryToDelete = null
            vm.run { vm.deleteCategory(it) }
        }
    }
    tagToDelete?.let {
        Confirm("删除标签", "删除“${it.name}”及菜谱关联，菜谱不会删除。", { tagToDelete = null }) {
            tagToDelete = null
            vm.run { vm.deleteTag(it) }
        }
    }
}

@Composable
fun CategoryEditorDialog(
    vm: AppViewModel,
    categories: List<Category>,
    category: Category,
    onDismiss: () -> Unit,
    onSaved: (Category) -> Unit
) {
    // Keying on category.id restarts the fields from the given category whenever a different
    // category is passed in.
    var name by remember(category.id) { mutableStateOf(category.name) }
    var parentId by remember(category.id) { mutableStateOf(category.parentId) }
    var showSheet by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // The dialog and the parent picker are never shown together. Name, parent and error survive
    // the switch because they live in this composable.
    if (!showSheet) {
        AlertDialog(
            onDismissRequest = { if (!saving) onDismiss() },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (name.isBlank()) {
                            error = "名称不能为空"
                        } else {
                            // While saving is true, both buttons, the parent picker and
                            // outside-tap dismissal are disabled. It is cleared in the
                            // callbacks given to vm.run; a refusal shows in the dialog.
                            saving = true
                            // Whitespace-only names are rejected above, and the saved name is
                            // trimmed. For example, "  汤 " is saved as "汤".
                            val updated = category.copy(name = name.trim(), parentId = parentId)
                            vm.run({
                                saving = false
                                onSaved(updated)
                            }, { saving = false; error = it }) { vm.saveCategory(updated) }
                        }
                    },
                    enabled = !saving
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss, enabled = !saving) { Text("取消") }
            },
            title = { Text(if (category.name.isEmpty()) "新建分类" else "编辑分类") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field(name, "分类名称") { name = it }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = { showSheet = true }, enabled = !saving) {
                        // The label looks up parentId in the list. Null, or an id missing from the
                        // list, both read "无".
                        Text("上级分类：" + (categories.find { it.id == parentId }?.name ?: "无"))
                    }
                }
            }
        )
    }

    if (showSheet) {
        // A category cannot be moved below itself or one of its descendants
        val parentOptions = categories.filterNot { it.id in categoryDescendants(category.id, categories) }
        CategorySheet(parentOptions, parentId, { showSheet = false }) {
            parentId = it
            // An earlier error message is dropped once a new parent is chosen.
            error = null
            showSheet = false
        }
    }
}

@Composable
private fun NewCategoryRow(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    ) {
        Icon(Icons.Default.Add, contentDescription = "新增分类")
        Text("新增分类")
    }
}

@Composable
private fun CategoryItem(
    category: Category,
    snapshot: AppSnapshot,
    onClick: (Category) -> Unit,
    onDelete: (Category) -> Unit
) {
    // Number of ancestors, bounded by the category count so a parent cycle cannot loop forever
    val depth = generateSequence(category.parentId) { id -> snapshot.categories.find { it.id == id }?.parentId }
        .take(snapshot.categories.size)
        .count()

    // Example: C has parent B, and B has parent A with no parent. The sequence yields B, then A,
    // then stops, so the depth is 2 and the indent is 32dp. A parentId naming a missing category
    // counts once and stops.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { onClick(category) }
            .padding(start = (depth * 16).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the name fill the row, which pushes the delete button to the end.
        Text(category.name, modifier = Modifier.weight(1f))
        IconButton(onClick = { onDelete(category) }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
    }
}

@Composable
private fun NewTagRow(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    ) {
        Icon(Icons.Default.Add, contentDescription = "新增标签")
        Text("新增标签")
    }
}

@Composable
private fun TagItem(tag: Tag, onClick: (Tag) -> Unit, onDelete: (Tag) -> Unit) {
    // Tags have no hierarchy, so every row uses the same 8dp padding instead of a depth-based
    // indent.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { onClick(tag) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(tag.name, modifier = Modifier.weight(1f))
        IconButton(onClick = { onDelete(tag) }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
    }
}
