package cn.sylatro.app.feature

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeStep
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * focus holds the id of a just-added row until that row takes focus; timerStep holds the id of the
 * step whose timer sheet is open.
 */
@Composable fun EditorScreen(vm: AppViewModel, snapshot: AppSnapshot, draft: EditorDraft, onBack:()->Unit){ val list=rememberLazyListState(); val scope=rememberCoroutineScope(); var focus by remember{mutableStateOf<String?>(null)}; var timerStep by remember{mutableStateOf<String?>(null)}; var confirm by remember{mutableStateOf(false)}; var category by remember{mutableStateOf(false)}; var tag by remember{mutableStateOf(false)}; var editCategory by remember{mutableStateOf<Category?>(null)}; var newTag by remember{mutableStateOf(false)}; var tagName by remember{mutableStateOf("")}
// The picker returns null when the user cancels, so vm.image only ever receives a picked Uri here.
val picker=rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()){it?.let(vm::image)}
// Back is ignored while the view model is busy, and a dirty draft asks for confirmation instead of
// leaving.
fun back(){if(!vm.busy)if(draft.dirty)confirm=true else onBack()}
// The system back gesture goes through the same check as the title's back arrow.
BackHandler{back()}
// The title depends on the saved recipe's name, not the draft's, so typing a name does not switch
// it from "new" to "edit".
Column{PageTitle(if(draft.original.recipe.name.isEmpty())"新建菜谱" else "编辑菜谱",::back); LazyColumn(Modifier.weight(1f),list,PaddingValues(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){item{Card{Column(Modifier.fillMaxWidth().padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){Field(draft.recipe.name,"菜谱名称"){draft.recipe.name=it}
Row(verticalAlignment=Alignment.CenterVertically){Field(draft.servings,"制作份数",Modifier.weight(1f)){draft.servings=it};Text("份",Modifier.width(48.dp),textAlign=TextAlign.Center)}
Field(draft.recipe.description,"简介/备注"){draft.recipe.description=it}}}}
if(draft.coverPath!=null)item{draft.coverPath?.let{path->Panel("封面图"){Box(Modifier.fillMaxWidth().height(180.dp).clip(MaterialTheme.shapes.medium),Alignment.Center){AsyncImage(coverFile(path),null,contentScale = ContentScale.Crop,modifier=Modifier.fillMaxSize());Row(Modifier.align(Alignment.BottomEnd)){TextButton({vm.image(null)}){Text("更换")};TextButton({draft.coverPath=null}){Text("删除")}}}}}}
item{if(draft.coverPath==null)FilledTonalButton({picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))},Modifier.fillMaxWidth()){Text("  添加封面")}}
item{Column{Row(verticalAlignment=Alignment.CenterVertically){Text("来源链接",Modifier.weight(1f));Switch(draft.videoMode,{draft.videoMode=it})};if(draft.videoMode){Field(draft.video,"视频链接"){draft.video=it};SegmentedButton(VideoFormat.entries,draft.videoFormat,{it.name})}}}
item{Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){Text("所属分类",Modifier.weight(1f));TextButton({category=true}){Text(snapshot.categories.find{it.id==draft.categoryId}?.name?:"请选择")}}}
item{Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){Text("标签",Modifier.weight(1f));TextButton({tag=true}){Text(if(draft.tags.isEmpty())"选择标签" else draft.tags.joinToString{it.name})};FilledTonalButton({newTag=true}){Text("新增标签")}}}
item{Field(draft.notes,"个人笔记"){draft.notes=it}}
// Every row watches focus, but only the row whose id matches requests focus. It then clears focus
// so the request fires once.
item{Text("原料",style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black)}; itemsIndexed(draft.ingredients,key={_,x->x.id}){i,x->val requester=remember{FocusRequester()}; LaunchedEffect(focus){if(focus==x.id){requester.requestFocus();focus=null}}; Row(verticalAlignment=Alignment.CenterVertically){Field(x.name,"原料名",Modifier.weight(1.4f).focusRequester(requester)){draft.ingredients[i]=draft.ingredients[i].copy(name=it)};Field(x.amount,"数量",Modifier.weight(.9f)){draft.ingredients[i]=draft.ingredients[i].copy(amount=it)};ReorderButtons(i,draft.ingredients.size,{swap(draft.ingredients,i,i-1)},{swap(draft.ingredients,i,i+1)},{draft.ingredients.removeAt(i)})}}
// Adds an empty row, focuses its name field and keeps the list scrolled along
item{TextButton({val added=RecipeIngredient(recipeId=draft.recipe.id,name="",amount="",isMain=true,position=draft.ingredients.size);draft.ingredients.add(added);focus=added.id;scope.launch{list.animateScrollToItem(list.firstVisibleItemIndex+1)}}){Text("添加原料")}}
item{Text("调味品",style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black)}
itemsIndexed(draft.seasonings,key={_,x->x.id}){i,x->val requester=remember{FocusRequester()}; LaunchedEffect(focus){if(focus==x.id){requester.requestFocus();focus=null}}; Row(verticalAlignment=Alignment.CenterVertically){Field(x.name,"调味品",Modifier.weight(1.4f).focusRequester(requester)){draft.seasonings[i]=draft.seasonings[i].copy(name=it)};Field(x.amount,"数量",Modifier.weight(.9f)){draft.seasonings[i]=draft.seasonings[i].copy(amount=it)};ReorderButtons(i,draft.seasonings.size,{swap(draft.seasonings,i,i-1)},{swap(draft.seasonings,i,i+1)},{draft.seasonings.removeAt(i)})}}
item{TextButton({val added=RecipeIngredient(recipeId=draft.recipe.id,name="",amount="",isMain=false,position=draft.seasonings.size);draft.seasonings.add(added);focus=added.id;scope.launch{list.animateScrollToItem(list.firstVisibleItemIndex+1)}}){Text("添加")}}
// Optional seasonings are added without moving focus or scrolling, unlike the plain "add" button
// above.
item{TextButton({draft.seasonings.add(RecipeIngredient(recipeId=draft.recipe.id,name="",amount="",isMain=false,kind=IngredientKind.Optional,position=draft.seasonings.size))}){Text("可选添加")}}
// After a delete, positions are renumbered to 0..size-1 so stored step order has no gaps. For
// example, deleting step 1 of 0,1,2 leaves 0,1.
item{Text("步骤",style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black)}; itemsIndexed(draft.steps,key={_,x->x.id}){i,x->StepCard(x,i,draft.steps.size,onTimer={timerStep=x.id},onPhoto={path->draft.steps[i]=x.copy(imagePath=path)},onDelete={draft.steps.removeAll{it.id==x.id};for(n in draft.steps.indices)draft.steps[n]=draft.steps[n].copy(position=n)}) { OutlinedTextField(x.content,{v->draft.steps[i]=x.copy(content=v)},Modifier.fillMaxWidth(),minLines=2,label={Text("步骤说明")}) }}
item{OutlinedButton({draft.steps.add(RecipeStep(recipeId=draft.recipe.id,position=draft.steps.size,content=""))},Modifier.fillMaxWidth()){Text("＋ 添加步骤")}}}
Button({vm.saveEditor(onBack)},Modifier.align(Alignment.End).padding(end=16.dp,bottom=8.dp),enabled=!vm.busy){Text("保存")}}
// The sheet stays open only while timerStep still names an existing step, and it starts at 60
// seconds when the step has no timer. The index is looked up again by id because the list may have
// changed while the sheet was open.
draft.steps.firstOrNull{it.id==timerStep}?.let{step->TimeSheet(step.timerSeconds?:60,{timerStep=null}){value->val index=draft.steps.indexOfFirst{it.id==step.id}; if(index>=0)draft.steps[index]=draft.steps[index].copy(timerSeconds=value); timerStep=null}}
// Tapping outside only closes the dialog. "Discard" leaves through onBack without saving.
if(confirm)AlertDialog({confirm=false},{TextButton({confirm=false;vm.saveEditor(onBack)}){Text("保存并离开")}},dismissButton={Row{TextButton({confirm=false}){Text("继续编辑")};TextButton(onBack){Text("放弃更改")}}},title={Text("离开编辑页？")},text={Text("未保存的更改将不会进入菜谱")})
// "New category" closes the picker and opens the editor with a blank Category.
if(category)CategorySheet(snapshot.categories,draft.categoryId,{category=false},{editCategory=Category(name="");category=false}){draft.categoryId=it;category=false}
// A newly saved category becomes the draft's selection.
editCategory?.let{value->CategoryEditorDialog(vm,snapshot.categories,value,{editCategory=null}){saved->draft.categoryId=saved.id;editCategory=null}}
// The draft's tags are rebuilt from snapshot.tags in snapshot order. Chosen ids with no tag in the
// snapshot are dropped.
if(tag)ChoiceSheet("选择标签",snapshot.tags.map{it.id to it.name},draft.tags.map{it.id}.toSet(),{tag=false}){ids->draft.tags.clear();draft.tags.addAll(snapshot.tags.filter{it.id in ids});tag=false}
if(newTag)AlertDialog({newTag=false},{TextButton({vm.saveTag(null,tagName,draft);newTag=false}){Text("保存")}},dismissButton={TextButton({newTag=false}){Text("取消")}},title={Text("新增标签")},text={Field(tagName,"标签名称"){tagName=it}})}
/**
 * Up is disabled on the first row and down on the last, so the buttons never request an
 * out-of-range swap.
 */
@Composable private fun ReorderButtons(index:Int,count:Int,up:()->Unit,down:()->Unit,delete:()->Unit){TextButton(up,enabled=index>0){Text("上移")};TextButton(down,enabled=index<count-1){Text("下移")};TextButton(delete){Text("删除")}}
/**
 * If either index is outside the list, nothing happens. For example, from=0 and to=-1 leaves the
 * list unchanged.
 */
private fun <T> swap(list:MutableList<T>,from:Int,to:Int){if(from in list.indices&&to in list.indices){val item=list[from];list[from]=list[to];list[to]=item}}
