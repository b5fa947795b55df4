/*
 * A view model that turns UI requests into repository and preference calls, and exposes stored
 * data as eagerly collected state and one-shot notices. Most writes go through run, which launches
 * on viewModelScope, turns failures into user messages and either passes them to onError or sends
 * them as notices. The busy flag guards the editor save and file operations. The editor draft and
 * the last deleted shopping item are Compose state. Deleting a shopping item opens a seven-second
 * undo window, and undoing, clearing or restoring a backup closes it.
 */
package cn.sylatro.app.feature

import android.database.SQLException
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.sylatro.app.AppContainer
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeSort
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag
import cn.sylatro.app.core.database.normalizeName
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(val container: AppContainer) : ViewModel() {
    /**
     * Eager sharing starts collecting at construction, so snapshot.value can be read
     * synchronously, as addIngredients does; it holds an empty AppSnapshot until the first
     * emission.
     */
    val snapshot = container.repository.snapshot.stateIn(viewModelScope, SharingStarted.Eagerly, AppSnapshot())
    val home = container.preferences.home.stateIn(viewModelScope, SharingStarted.Eagerly, "全部" to null)
    /**
     * An unlimited channel never suspends on send, and receiveAsFlow hands each notice to only one
     * collector.
     */
    private val notices = Channel<Notice>(Channel.UNLIMITED)
    val events = notices.receiveAsFlow()
    var busy by mutableStateOf(false); private set
    var editor by mutableStateOf<EditorDraft?>(null); private set
    var deletedShoppingItem by mutableStateOf<ShoppingItem?>(null); private set
    private var undoExpiry: Job? = null
    fun openEditor(recipe: RecipeFull?) { editor = EditorDraft(recipe ?: RecipeFull(Recipe(name = ""), emptyList(), emptyList(), emptyList())) }
    fun clearEditor() { editor = null }
    fun notify(text: String) { viewModelScope.launch { notices.send(Notice(text)) } }
    /**
     * success runs only after action returns, and an exception thrown by success is caught and
     * mapped the same way. For example, an IOException becomes the file message, and an exception
     * with no message gets the generic retry text.
     */
    fun run(success: (() -> Unit)? = null, onError: ((String) -> Unit)? = null, action: suspend () -> Unit) = viewModelScope.launch {
        try { action(); success?.invoke() } catch (error: CancellationException) {
            // 协程取消是生命周期正常结束信号，不能包装成业务错误弹出给用户。
            throw error
        } catch (error: Exception) {
            val message = when (error) {
                is IOException -> "文件读取或写入失败，请检查文件和存储空间"
                is SQLException -> "保存失败，请检查分类或标签是否已被删除"
                is SecurityException -> "权限未允许，请到设置中检查相关权限"
                else -> error.message ?: "操作失败，请重试"
            }
            if (onError != null) onError(message) else notices.send(Notice(message))
        }
    }
    fun saveEditor(success: () -> Unit) {
        // The check and set happen on the caller's thread before anything launches, so a second
        // tap during a save returns at once; the finally inside the coroutine clears the flag.
        if (busy) return; busy = true
        // With no draft, checkNotNull throws an IllegalStateException carrying its message, which
        // run then shows. The draft is cleared only after the save returns.
        run { try { container.repository.save(checkNotNull(editor?.build()) { "编辑内容不存在" }); clearEditor(); success() } finally { busy = false } }
    }
    fun addShopping(names: List<String>, success: (() -> Unit)? = null) = run(success) {
        val updated = container.repository.addNames(names)
        // addNames returns how many items went back to pending: 2 gives the restored-count
        // message, and 0 gives the dedup message.
        notices.send(Notice(if (updated > 0) "已加入清单，其中 $updated 项恢复为待买" else "已加入购物清单，同名食材已去重"))
    }
    fun addIngredients(ingredients: List<RecipeIngredient>, success: (() -> Unit)? = null) = run(success) {
        val recipeNames = snapshot.value.recipes.associate { it.recipe.id to it.recipe.name }
        // Maps each normalized name to the distinct recipes it came from. Two "Egg" lines from
        // recipes A and B give [A, B], and two from A give [A]. Ids missing from the snapshot add
        // no source.
        val sources = ingredients.groupBy { normalizeName(it.name) }.mapValues { group ->
            group.value.mapNotNull { recipeNames[it.recipeId] }.distinct()
        }
        val updated = container.repository.addNames(ingredients.map { it.name }, sources)
        notices.send(Notice(if (updated > 0) "已加入清单，其中 $updated 项恢复为待买" else "已加入购物清单，同名食材已去重"))
    }
    private fun discardShoppingUndo() { undoExpiry?.cancel(); undoExpiry = null; deletedShoppingItem = null }
    fun deleteShopping(item: ShoppingItem) = run {
        container.repository.deleteItem(item.id)
        // Cancelling the previous expiry job first stops it from clearing the newly deleted item
        // early.
        discardShoppingUndo()
        deletedShoppingItem = item
        // 撤销入口保留 7 秒
        undoExpiry = viewModelScope.launch {
            delay(7_000L)
            deletedShoppingItem = null
        }
    }
    fun undoShoppingDelete() {
        val deleted = deletedShoppingItem ?: return
        run {
            container.repository.restoreItem(deleted)
            // The equality check keeps the undo state of a newer deletion made while the restore
            // ran.
            if (deletedShoppingItem == deleted) discardShoppingUndo()
        }
    }
    // 清空后同时取消旧的撤销状态。
    fun clearShopping(onlyBought: Boolean) = run { container.repository.clearShopping(onlyBought); discardShoppingUndo() }
    /**
     * These suspend calls bypass run, so their exceptions reach the caller.
     */
    suspend fun setFavorite(id: String, favorite: Boolean) = container.repository.toggle(id, favorite = favorite)
    suspend fun deleteRecipe(recipe: Recipe) = container.repository.delete(recipe.id)
    suspend fun saveOrder(ids: List<String>) = ReorderRecipes(this, ids)()
    suspend fun filterBy(mode: String, categoryId: String?) = container.preferences.saveHome(mode, categoryId)
    // The sort and its second, stored flag are saved together; each call keeps the other half.
    suspend fun setSort(sort: RecipeSort) = container.preferences.saveSort(sort, container.preferences.sort.first().second)
    suspend fun manualSort(flag: Boolean) = container.preferences.saveSort(container.preferences.sort.first().first, flag)
    /** A null tag saves a new one under the name; a draft being edited gets it at once. */
    suspend fun saveTag(tag: Tag?, name: String, draft: EditorDraft? = null) {
        // Trimming applies to existing tags as well as new ones.
        val saved = (tag ?: Tag(name = name)).copy(name = name.trim())
        container.repository.saveTag(saved)
        // The draft gets the tag only after saveTag returns without throwing.
        draft?.tags?.add(saved)
    }
    suspend fun saveCategory(category: Category) = container.repository.saveCategory(category)
    suspend fun deleteCategory(category: Category) = RemoveCategoryAction(this, category)()
    suspend fun deleteTag(tag: Tag) = RemoveTagAction(this, tag)()
    /**
     * Unlike saveEditor, busy is set inside the coroutine with no early return. The path goes to
     * whatever draft exists when the import finishes.
     */
    fun image(uri: Uri) = run { busy = true; try { editor?.coverPath = container.images.import(uri) } finally { busy = false } }
    fun export(uri: Uri) = run { busy = true; try { container.backup.export(uri); notices.send(Notice("备份导出成功")) } finally { busy = false } }
    fun restore(uri: Uri, success: () -> Unit) = run { busy = true; try {
        // 恢复后旧的撤销状态和编辑内容都已失效。
        container.backup.restore(uri).also { discardShoppingUndo(); clearEditor(); success(); notices.send(Notice("已恢复 $it 道菜谱及购物清单")) }
    } finally { busy = false } }
}
