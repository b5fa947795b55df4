/*
 * Renders the recipe list screen, a bookmark icon and the single-recipe detail screen, all reading
 * from one `AppSnapshot` and sending every change through `AppViewModel`. On the list screen, data
 * moves through several stages. The snapshot and stored preferences go to `browseRecipes`. A
 * background search then filters that result, and the drag helper reorders it before the
 * `LazyColumn` draws the rows. Local state, such as the query, select mode, the ticked ids and any
 * pending shopping list, decides which sheets and buttons appear. The detail screen shows only the
 * sections that have content and opens the same shopping sheet for one recipe.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeSearchIndex
import cn.sylatro.app.core.database.RecipeSort
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.browseRecipes
import cn.sylatro.app.core.database.categoryPath
import cn.sylatro.app.core.files.ImageStore

/**
 * Each list stage is wrapped in `remember` keyed on its inputs, so a change to one input
 * recomputes that stage and the ones after it. `onOpen` receives a recipe id, and `onNew` starts a
 * new recipe.
 */
@Composable
fun RecipesScreen(
    vm: AppViewModel,
    snapshot: AppSnapshot,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
) {
    // The query survives configuration changes. A blank query skips the search stage and uses
    // `browse` directly.
    var query by rememberSaveable { mutableStateOf("") }
    // Preferences emit a pair. The first value is the filter label that the chips compare
    // against. The second is an optional category id, which becomes null when no category in the
    // current snapshot has it, so a missing category falls back to all categories without
    // rewriting preferences.
    val (mode, selectedCategory) = vm.home.collectAsStateWithLifecycle().let {
        val value = it.value
        value.first to value.second?.takeIf { id ->
            snapshot.categories.any { category -> category.id == id }
        }
    }
    // `choosing` opens the `CategorySheet`. `selected` holds the ids ticked in select mode.
    // `selecting` is saveable but `selected` is not, so after recreation select mode can return
    // with no ticks.
    var choosing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var selecting by rememberSaveable { mutableStateOf(false) }
    // When non-null, the `RecipeShoppingSheet` opens with these ingredients. Null closes
    // it.
    var shopping by remember { mutableStateOf<List<RecipeIngredient>?>(null) }
    // Until the sort flow emits, manual order with no per-category restriction is used.
    val (sort, manualCategoryOnly) = vm.container.preferences.sort.collectAsStateWithLifecycle(
        initialValue = RecipeSort.MANUAL to false,
    ).value
    var showSortOptions by remember { mutableStateOf(false) }
    // The keys cover every input of `browseRecipes`, so the browse list is recomputed whenever the
    // snapshot, the filter or the sort changes.
    val browse = remember(snapshot.recipes, snapshot.categories, mode, selectedCategory, sort, manualCategoryOnly) {
        browseRecipes(snapshot, mode, selectedCategory, sort, manualCategoryOnly)
    }
    // `lazy` postpones building the index until the first non-blank query reads `index.value`, so
    // plain browsing never builds it. A new snapshot replaces the index.
    val index = remember(snapshot.recipes, snapshot.categories) { lazy { RecipeSearchIndex(snapshot.recipes, snapshot.categories) } }
    /* 搜索结果在后台线程计算；计算完成前为 null。 */
    val matched = if (query.isBlank()) browse else {
        // `result` resets to null when `index` or `browse` change, which makes the count show the
        // searching text. `query` is not a key here, so while typing, the previous matches stay on
        // screen until the new filter finishes.
        var result by remember(index, browse) { mutableStateOf<List<RecipeFull>?>(null) }
        // The `query` key restarts this effect on every keystroke and cancels the previous
        // coroutine, so a cancelled search never writes its result after `withContext` returns.
        LaunchedEffect(index, browse, query) {
            result = searchCandidates(index, browse, query)
        }
        result
    }
    // A pending search shows as an empty list. The empty placeholder also requires
    // `matched` to be non-null, so it does not flash while searching.
    val items = matched ?: emptyList()

    /* 拖拽排序只在手动排序且未处于多选时可用。 */
    val canManualReorder = sort == RecipeSort.MANUAL && !selecting
    // Receives the id order proposed by a drag and persists it with `vm.saveOrder`. A failure is
    // passed to `vm.notify` instead of being thrown.
    val commitOrder: (List<String>) -> Unit = { proposed ->
        vm.run(onError = { vm.notify(it) }) {
            vm.saveOrder(proposed)
        }
    }
    // When `enabled` is false, as under a non-manual sort or in select mode, this state is still
    // created. The list then simply ignores its ordering.
    val drag = rememberRecipeDragState(
        recipes = items,
        enabled = canManualReorder,
        onOrder = commitOrder,
    )
    // Lets each id from the drag order be mapped back to its recipe with one lookup.
    val browseById = remember(items) { items.associateBy { it.recipe.id } }
    // During manual reorder, rows follow `drag.ids`, and ids with no entry in `items` are skipped.
    // If fewer rows result than `items` has, recipes whose id `drag.positions` lacks are appended.
    // For example, with items A, B, C and ids [C, A], the list becomes C, A, then B if `positions`
    // does not hold B.
    val visible = remember(browseById, drag.ids, canManualReorder) {
        if (canManualReorder && drag.ids.isNotEmpty()) {
            buildList {
                drag.ids.forEach { id -> browseById[id]?.let { add(it) } }
                /* ID 列表尚未收录的条目补在末尾，避免被隐藏。 */
                if (size < items.size) {
                    items.forEach { recipe ->
                        if (recipe.recipe.id !in drag.positions) add(recipe)
                    }
                }
            }
        } else {
            // With any other sort, or with no drag ids yet, rows appear in the order from the
            // browse and search stages.
            items
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The title bar holds the sort menu and the select-mode toggle.
        PageTitle("我的菜谱", trailing = {
            Row {
                Box {
                    TextButton({ showSortOptions = true }) {
                        // The label adds a per-category suffix when manual ordering is limited to
                        // the current category.
                        Text(if (manualCategoryOnly) "${sort.label} · 本分类" else sort.label)
                    }
                    StickerDropdown(showSortOptions, { showSortOptions = false }) {
                        // `Mark` ticks the active sort. Choosing an option starts `vm.setSort` and
                        // closes the menu at once, without waiting for the save.
                        RecipeSort.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                trailingIcon = { Mark(option == sort) },
                                onClick = {
                                    vm.run(onError = { vm.notify(it) }) {
                                        vm.setSort(option)
                                    }
                                    showSortOptions = false
                                },
                            )
                        }
                        HorizontalDivider()
                        // This toggles the per-category restriction. Unlike the sort options, it
                        // leaves the menu open.
                        DropdownMenuItem(
                            text = { Text("只在此分类手动排序") },
                            trailingIcon = { Mark(manualCategoryOnly) },
                            onClick = {
                                vm.run(onError = { vm.notify(it) }) {
                                    vm.manualSort(!manualCategoryOnly)
                                }
                            },
                        )
                    }
                }
                // The selection is cleared in both directions, so entering select mode starts
                // empty and leaving it discards any ticks.
                TextButton({
                    selecting = !selecting
                    selected = emptySet()
                }) {
                    Text(if (selecting) "完成" else "选择")
                }
            }
        })
        // Every edit updates `query`, which restarts the search effect.
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(14.dp, 0.dp),
            placeholder = { Text("搜索菜名、食材或步骤") },
            leadingIcon = { Text("⌕") },
            singleLine = true,
            shape = RoundedCornerShape(5.dp),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = .45f),
            ),
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp, 0.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // There are three fixed chips. A chip is selected when the stored label equals its
            // text. Clicking one changes only the label and keeps the current category id.
            listOf("全部", "收藏", "最近使用").forEach {
                FilterChip(
                    selected = mode == it,
                    onClick = { vm.run { vm.filterBy(it, selectedCategory) } },
                    label = { Text(it) },
                    shape = RoundedCornerShape(4.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = journalLeaf,
                        selectedLabelColor = Color(0xFFFFF6DE),
                    ),
                )
            }
            // Shows the full path of the chosen category, or an all-categories label. Tapping it
            // opens `CategorySheet`.
            TextButton({ choosing = true }) {
                Text(selectedCategory?.let { categoryPath(it, snapshot.categories) + " ▾" } ?: "全部分类 ▾")
            }
        }
        // This row is hidden in select mode, where the shopping button below takes its place.
        if (!selecting) {
            Row(
                Modifier.fillMaxWidth().padding(14.dp, 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The count is `items.size`, the matched recipes, which can differ from the number
                // of `visible` rows.
                Text(
                    if (matched == null) "搜索中…" else "${items.size} 道菜谱",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                StickerAction("新建菜谱", onNew, Modifier.testTag("newRecipe"))
            }
        }
        if (selecting) {
            // Ingredients are gathered from `snapshot.recipes`, not from the filtered list, so
            // ticked recipes that a later search hides still contribute. Entries are appended in
            // snapshot order without merging: two ticked recipes with three ingredients each give
            // six entries.
            Button({
                val gather = mutableListOf<RecipeIngredient>()
                snapshot.recipes.forEach { recipe ->
                    if (recipe.recipe.id in selected) gather += recipe.ingredients
                }
                shopping = gather
            }, Modifier.padding(16.dp, 0.dp).fillMaxWidth(), enabled = selected.isNotEmpty()) {
                Text("将选中的 ${selected.size} 道菜加入购物清单")
            }
        }
        // `weight(1f)` gives the list the remaining height. It uses `drag.listState`, the state
        // object owned by the drag helper.
        LazyColumn(
            Modifier.weight(1f).testTag("recipeList"),
            state = drag.listState,
            contentPadding = PaddingValues(start = 14.dp, top = 2.dp, end = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The placeholder appears only after a finished search or browse produced no recipes.
            if (matched != null && items.isEmpty()) {
                item { RecipesEmptyState(snapshot) }
            }
            // Rows are keyed by recipe id, so each row keeps its identity as the drag order moves
            // it. `onToggle` adds or removes only this recipe's id, and the drag modifier is set only
            // while manual reordering is allowed.
            items(visible, key = { it.recipe.id }) { recipe ->
                RecipeRow(
                    recipe = recipe,
                    snapshot = snapshot,
                    images = vm.container.images,
                    selecting = selecting,
                    selected = recipe.recipe.id in selected,
                    modifier = if (canManualReorder) Modifier.recipeDragItem(drag, recipe.recipe.id) else Modifier,
                    onToggle = { selected = if (it) selected + recipe.recipe.id else selected - recipe.recipe.id },
                    onOpen = { onOpen(recipe.recipe.id) },
                    onFavorite = { vm.run { vm.setFavorite(recipe.recipe.id, !recipe.recipe.favorite) } },
                )
            }
        }
    }
    // The sheet closes first, and then `filterBy` stores the chosen category id while keeping the
    // current chip label.
    if (choosing) {
        CategorySheet(
            categories = snapshot.categories,
            selected = selectedCategory,
            onDismiss = { choosing = false },
            onSelect = {
                choosing = false
                vm.run { vm.filterBy(mode, it) }
            },
        )
    }
    // Dismissing only closes the sheet. `onDone` also leaves select mode and clears the ticks, so
    // the next selection starts fresh.
    shopping?.let { list ->
        RecipeShoppingSheet(
            vm = vm,
            ingredients = list,
            onDismiss = { shopping = null },
            onDone = { shopping = null; selecting = false; selected = emptySet() },
        )
    }
}

/**
 * One recipe of the list: its cover, category path, name, times and tags, and a bookmark that
 * toggles the favourite. In select mode a tap ticks the row instead of opening it.
 */
@Composable
private fun RecipeRow(
    recipe: RecipeFull,
    snapshot: AppSnapshot,
    images: ImageStore,
    selecting: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onToggle: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onFavorite: () -> Unit,
) {
    val r = recipe.recipe
    Column(
        modifier
            .fillMaxWidth()
            .testTag("recipe-${r.id}")
            .background(if (selecting && selected) Color(0x33576745) else Color.Transparent)
            .clickable { if (selecting) onToggle(!selected) else onOpen() },
    ) {
        r.coverPath?.let { Cover(it, images, Modifier.fillMaxWidth().height(148.dp).clip(MoshoShape)) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox only shows the state; the row's click does the ticking.
            if (selecting) Checkbox(selected, null)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(categoryPath(r.categoryId, snapshot.categories), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(r.name + if (r.pinned) " · 置顶" else "", style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif)
                listOfNotNull(r.prepareMinutes?.let { "准备 ${it}分" }, r.cookMinutes?.let { "烹饪 ${it}分" }).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (recipe.tags.isNotEmpty()) Text(
                    recipe.tags.joinToString("  ") { TagLabel(it) }, color = MaterialTheme.colorScheme.secondary,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                )
            }
            RecipeBookmark(
                r.favorite,
                Modifier.clickable(onClick = onFavorite).padding(10.dp)
                    .semantics { if (r.favorite) RecipesFavoriteDescription() else contentDescription = "收藏" },
            )
        }
        HorizontalDivider(color = Color(0xFFC4B393))
    }
}

/** One step of the detail page: its number, heat and timer above the text. */
@Composable
private fun StepRow(step: RecipeStep) {
    MoshoSticker(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                listOfNotNull("第 ${step.sortOrder + 1} 步", step.heat.takeIf { it != "未指定" }, step.timerSeconds?.let { "计时 ${formatTime(it * 1000)}" }).joinToString(" · "),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
            SelectionContainer { Text(step.content, style = MaterialTheme.typography.bodyLarge) }
        }
    }
}

/**
 * Draws a 20 dp bookmark: filled when `selected`, outlined otherwise. The path uses fractions of
 * the drawn size. Its top edge runs at 10% height from 22% to 78% width, and its sides drop to
 * 90%. A notch rises to the centre at 70% height. `drawWithCache` keeps the path until the size or
 * the captured values change.
 */
@Composable
private fun RecipeBookmark(selected: Boolean, modifier: Modifier = Modifier) {
    val color = if (selected) Color(0xFF984A34) else journalInk
    Spacer(
        modifier.size(20.dp).drawWithCache {
            val path = Path().apply {
                moveTo(size.width * .22f, size.height * .10f)
                lineTo(size.width * .78f, size.height * .10f)
                lineTo(size.width * .78f, size.height * .90f)
                lineTo(size.width * .50f, size.height * .70f)
                lineTo(size.width * .22f, size.height * .90f)
                close()
            }
            // The 1.5 dp stroke is converted to pixels inside the cache block, where density is
            // available.
            val style = if (selected) Fill else Stroke(1.5.dp.toPx())
            onDrawBehind {
                drawPath(path, color = color, style = style)
            }
        },
    )
}

/**
 * Shows one `RecipeFull`, skipping or replacing sections that have no content. A fixed bottom
 * button leads to `onKitchen`. Deletion is confirmed first, and the shopping sheet covers all of
 * the recipe's ingredients.
 */
@Composable
fun DetailScreen(vm: AppViewModel, snapshot: AppSnapshot, full: RecipeFull, onBack: () -> Unit, onEdit: () -> Unit, onKitchen: () -> Unit) {
    var confirmDelete by remember { mutableStateOf(false) }
    var showingShopping by remember { mutableStateOf(false) }
    val r = full.recipe

    Column(Modifier) {
        PageTitle("菜谱", onBack, trailing = {
            TextButton(onEdit) { Text("编辑") }
            TextButton({ confirmDelete = true }) { Text("删除") }
        })
        // The weight goes on the `LazyColumn`, so the bottom button stays visible however long the
        // recipe is.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The cover appears only when a path exists.
            if (r.coverPath != null) {
                item {
                    Cover(
                        path = r.coverPath,
                        images = vm.container.images,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(MoshoShape),
                    )
                }
            }
            item {
                Column(Modifier.fillMaxWidth()) {
                    SelectionContainer {
                        Text(
                            r.name,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontFamily = FontFamily.Serif,
                                fontSize = 24.6.sp,
                                lineHeight = 31.sp
                            ),
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // When `lastUsedAt` is null, fallback text is shown; otherwise its date.
                    Text(
                        "最近做过：${r.lastUsedAt?.displayDate() ?: "从未"}",
                        color = journalInk.copy(alpha = .68f),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
            item {
                // The click writes the negation of `r.favorite` as received. The chip updates only
                // when the caller passes a new `full`.
                FilterChip(
                    selected = r.favorite,
                    onClick = { vm.run { vm.setFavorite(r.id, !r.favorite) } },
                    label = { Text("收藏") },
                    leadingIcon = { Mark(r.favorite) },
                    shape = MoshoShape,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Color(0xFF984A34).copy(alpha = .18f),
                        selectedLabelColor = journalInk,
                        containerColor = JournalPaper.copy(alpha = .66f),
                        labelColor = journalInk,
                    ),
                )
            }
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Sticker { Text(categoryPath(r.categoryId, snapshot.categories), Modifier.padding(10.dp, 6.dp), overflow = TextOverflow.Ellipsis) }
                    // At most eight tags are shown.
                    full.tags.take(8).forEach { tag ->
                        Gasket { Text(tag.name, overflow = TextOverflow.Ellipsis) }
                    }
                }
            }
            // This row shows when either time is set, with a dash for the missing one. For
            // example, a prepare time of 10 with no cook time shows 10 minutes and a dash.
            if (r.prepareMinutes != null || r.cookMinutes != null) item {
                Sticker(Modifier.fillMaxWidth()) {
                    Text("预处理 ${r.prepareMinutes ?: "—"}分钟 · 烹饪 ${r.cookMinutes ?: "—"}分钟", Modifier.padding(14.dp))
                }
            }
            // The description is shown only when non-blank and can be selected for copying.
            if (r.description.isNotBlank()) item {
                MoshoSticker(tilt = .3f, content = {
                    SelectionContainer {
                        Text(
                            r.description,
                            style = MaterialTheme.typography.bodyLarge,
                            overflow = TextOverflow.Clip,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                })
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("食材", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.weight(1f))
                    // Opens the shopping sheet with all of this recipe's ingredients.
                    StickerToolbarAction(
                        label = "选购",
                        description = "选购清单",
                        onClick = { showingShopping = true },
                        color = MaterialTheme.colorScheme.primary,
                        showLabel = true,
                    )
                }
            }
            // Each food ingredient gets its own sticker, with the name taking the free width and
            // the amount on the right.
            if (full.foodIngredients.isNotEmpty()) item {
                Column {
                    full.foodIngredients.forEach { item ->
                        MoshoSticker(Modifier.fillMaxWidth(), content = {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(item.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis)
                                Text(amountText(item), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Clip)
                            }
                        })
                    }
                }
            }
            // A placeholder replaces the food list when it is empty, so the section never looks
            // missing.
            if (full.foodIngredients.isEmpty()) item {
                Sticker(Modifier.fillMaxWidth()) { Text("未填写主料", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.secondary) }
            }
            // Unlike food ingredients, seasonings have no placeholder: the whole section is
            // omitted when empty.
            if (full.seasonings.isNotEmpty()) item {
                MoshoSticker(tilt = -.5f, content = {
                    Column(Modifier.padding(12.dp)) {
                        SectionLabel("调料")
                        full.seasonings.forEach { seasoning -> Text("${seasoning.name}  ${amountText(seasoning)}", Modifier.padding(top = 2.dp), overflow = TextOverflow.Ellipsis) }
                    }
                })
            }
            // The preparation notes appear only when non-blank.
            if (r.preparation.isNotBlank()) item {
                MoshoSticker(tilt = .5f, content = {
                    Column(Modifier.padding(12.dp)) {
                        SectionLabel("事前准备")
                        SelectionContainer {
                            Text(r.preparation, style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Clip)
                        }
                    }
                })
            }
            item { SectionLabel("做法") }
            // Steps are ordered by their position and keyed by id so each row keeps its identity.
            items(full.steps.sortedBy { it.sortOrder }, key = { it.id }) { s -> StepRow(s) }
            if (full.steps.isEmpty()) item { Sticker(Modifier.fillMaxWidth()) { Text("未填写步骤", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.secondary) } }
        }
        // This button sits outside the list, so it stays visible at every scroll position.
        Button(onKitchen, Modifier.fillMaxWidth().padding(16.dp, 8.dp).heightIn(min = 52.dp)) { Text("生成制作单") }
    }
    // The dialog closes before deletion starts. `onBack` is passed to `vm.run` as `success` rather
    // than called directly.
    if (confirmDelete) {
        Confirm("删除菜谱", "将“${r.name}”移入回收站？可以在设置中恢复。", { confirmDelete = false }) {
            confirmDelete = false
            vm.run(success = onBack) { vm.deleteRecipe(r) }
        }
    }
    // Dismissing and finishing both just close the sheet, because this screen has no selection to
    // reset.
    if (showingShopping) {
        RecipeShoppingSheet(
            vm = vm,
            ingredients = full.ingredients,
            onDismiss = { showingShopping = false },
            onDone = { showingShopping = false },
        )
    }
}
