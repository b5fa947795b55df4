/*
 * Renders the recipe editor for an EditorDraft that is edited in place: a lazy list of name, time,
 * description, cover, category, tag, ingredient, seasoning and step sections, with a save button
 * pinned under the list. Local flags open the category, tag, timer, new-tag and leave-confirmation
 * overlays drawn after the column, and each overlay writes its result back into the draft. Leaving
 * and saving are both blocked while vm.busy is set, and leaving with draft.dirty set asks before
 * discarding.
 */
package cn.sylatro.app.feature

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeStep
import kotlinx.coroutines.launch

/**
 * focus holds the id of a just-added row until that row takes focus; timingStep holds the step
 * whose timer sheet is open.
 */
@Composable fun EditorScreen(vm: AppViewModel, snapshot: AppSnapshot, draft: EditorDraft, onBack:()->Unit){ val listState=rememberLazyListState(); val scope=rememberCoroutineScope(); val focus=remember{mutableStateOf<String?>(null)}; val timingStep=remember{mutableStateOf<RecipeStep?>(null)}; var confirm by remember{mutableStateOf(false)}; val choosingCategory=remember{mutableStateOf(false)}; var choosingTags by remember{mutableStateOf(false)}; var editCategory by remember{mutableStateOf<Category?>(null)}; var newTag by remember{mutableStateOf(false)}; var tagName by remember{mutableStateOf("")}
// The picker yields null when the user cancels, so only a chosen image reaches vm.image.
val picker=rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()){it?.let(vm::image)}
// The title bar and the system back gesture both go through this guard: nothing happens while
// busy, a dirty draft opens the confirm dialog, and a clean one leaves at once.
fun back(){if(!vm.busy)if(draft.dirty)confirm=true else onBack()}
BackHandler{back()}
// An empty original name selects the new-recipe title. The list takes weight(1f), so it fills the
// height that the save button leaves.
Column{PageTitle(if(draft.original.recipe.name.isEmpty())"新建菜谱" else "编辑菜谱",::back); LazyColumn(Modifier.weight(1f),listState,PaddingValues(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){item{Card{Column(Modifier.fillMaxWidth().padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){Field(draft.name,"菜谱名称"){draft.name=it}
// Preparation and cooking share the row equally through weight(1f) on each field.
Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){Field(draft.prepare,"准备（分钟）",Modifier.weight(1f),true){draft.prepare=it};Field(draft.cook,"烹饪（分钟）",Modifier.weight(1f),true){draft.cook=it}}}}}
// Each item factory returns a lambda that is invoked with the item scope as its receiver.
item{DescriptionItem(draft)(this)}
item{CoverItem(draft,vm)(this)}
item{ActionsItem(picker,draft)(this)}
// CategoryItem gets the same state object that the category sheet below reads, which is how it
// opens that sheet.
item{CategoryItem(choosingCategory,draft,snapshot)(this)}
// These buttons only raise flags. The tag sheet and the new-tag dialog are drawn at the end of the
// screen.
item{Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){with(TagsLabel(draft)){invoke()};TextButton({choosingTags=true}){Text("选择标签")};FilledTonalButton({newTag=true}){Text("新增标签")}}}
// Only the card whose ingredient id matches focus asks for focus.
item{Text("原料",style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black)}; items(draft.ingredients.size,SecondIngredientKey({_,x->x.id},draft.ingredients),SecondIngredientContentType(draft.ingredients)){SecondIngredientItemRenderer(draft.ingredients,draft,focus)(this,it)}
// Adds an empty row, focuses its name field and keeps the list scrolled along
item{TextButton({val added=RecipeIngredient(recipeId=draft.original.recipe.id,name="",sortOrder=draft.ingredients.size);draft.ingredients.add(added);focus.value=added.id;scope.launch{listState.animateScrollToItem(listState.firstVisibleItemIndex+1)}}){Text("添加原料")}}
item{Text("调味品",style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black)}
// Rows are keyed by ingredient id, so a row keeps its state when the list changes. The focus state
// is shared with the ingredient section.
items(draft.seasonings.size,IngredientKey({_,x->x.id},draft.seasonings),IngredientContentType(draft.seasonings)){IngredientItemRenderer(draft.seasonings,draft,focus)(this,it)}
// Works like adding an ingredient but sets isSeasoning. With three seasonings, the new row gets
// sortOrder 3. The scroll moves one item past the first visible one, not to the new row.
item{TextButton({val added=RecipeIngredient(recipeId=draft.original.recipe.id,name="",sortOrder=draft.seasonings.size,isSeasoning=true);draft.seasonings.add(added);focus.value=added.id;scope.launch{listState.animateScrollToItem(listState.firstVisibleItemIndex+1)}}){Text("添加")}}
// Saving renumbers the steps 0..size-1, so stored step order has no gaps.
item{Text("步骤",style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black)}; items(draft.steps.size,{draft.steps[it].id}){StepItemRenderer(draft.steps,draft,timingStep)(this,it)}
// A new step gets no focus and no scroll, unlike new ingredient rows.
item{OutlinedButton({draft.steps.add(RecipeStep(recipeId=draft.original.recipe.id,sortOrder=draft.steps.size,content=""))},Modifier.fillMaxWidth()){Text("＋ 添加步骤")}}}
// onBack is handed to saveEditor, which leaves navigation to the view model.
Button({vm.saveEditor(onBack)},Modifier.align(Alignment.End).padding(end=16.dp,bottom=8.dp),enabled=!vm.busy){Text("保存")}}
// The sheet starts at 60 seconds when the step has no timer. The index is looked up again by id
// because the list may have changed while the sheet was open.
timingStep.value?.let{step->TimeSheet(step.timerSeconds?:60,{timingStep.value=null}){value->val index=draft.steps.indexOfFirst{it.id==step.id}; if(index>=0)draft.steps[index]=draft.steps[index].copy(timerSeconds=value); timingStep.value=null}}
// Tapping outside the dialog or choosing "continue" only hides it. "Discard" calls onBack without
// clearing confirm.
if(confirm)AlertDialog({confirm=false},{TextButton({confirm=false;vm.saveEditor(onBack)}){Text("保存并离开")}},dismissButton={Row{TextButton({confirm=false}){Text("继续编辑")};TextButton(onBack){Text("放弃更改")}}},title={Text("离开编辑页？")},text={Text("未保存的更改将不会进入菜谱")})
// Choosing "new" opens the editor with a blank Category and closes the sheet, so the dialog
// replaces it.
if(choosingCategory.value)CategorySheet(snapshot.categories,draft.categoryId,{choosingCategory.value=false},{editCategory=Category(name="");choosingCategory.value=false}){draft.categoryId=it;choosingCategory.value=false}
// A saved category becomes the draft's category at once.
editCategory?.let{value->CategoryEditorDialog(vm,snapshot.categories,value,{editCategory=null}){saved->draft.categoryId=saved.id;editCategory=null}}
// The result is rebuilt from snapshot.tags in snapshot order, so any chosen id that is missing
// from the snapshot is dropped.
if(choosingTags)ChoiceSheet("选择标签",snapshot.tags.map{it.id to it.name},draft.tags.map{it.id}.toSet(),{choosingTags=false}){ids->draft.tags.clear();draft.tags.addAll(snapshot.tags.filter{it.id in ids});choosingTags=false}
// tagName is not cleared after saving, so reopening the dialog shows the last entry.
if(newTag)AlertDialog({newTag=false},{TextButton({vm.run{vm.saveTag(null,tagName,draft)};newTag=false}){Text("保存")}},dismissButton={TextButton({newTag=false}){Text("取消")}},title={Text("新增标签")},text={Field(tagName,"标签名称"){tagName=it}})}
/**
 * With count 3, index 0 disables "up" and index 2 disables "down". Delete is always enabled.
 */
@Composable internal fun ReorderButtons(index:Int,count:Int,up:()->Unit,down:()->Unit,delete:()->Unit){TextButton(up,enabled=index>0){Text("上移")};TextButton(down,enabled=index<count-1){Text("下移")};TextButton(delete){Text("删除")}}
/**
 * Out-of-range indices make this a no-op, so moving the top row up with swap(list, 0, -1) leaves
 * the list unchanged.
 */
private fun <T> swap(list:MutableList<T>,from:Int,to:Int){if(from in list.indices&&to in list.indices){val item=list[from];list[from]=list[to];list[to]=item}}
