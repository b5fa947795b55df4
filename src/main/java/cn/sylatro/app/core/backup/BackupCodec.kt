/*
 * Converts BackupData to and from five named JSON text entries: a manifest plus one array each for
 * categories, tags, shopping items and recipes. encode nests each recipe's ingredients and steps
 * inside it, but stores its tags only as ids. decode needs exactly those five entries and checks
 * the manifest. It parses every array under a size cap, resolves recipe tag ids against the
 * decoded tags, and then runs validate on the whole result. Every failed check throws through
 * require or error, so decode either returns data that passed validate or throws.
 */
package cn.sylatro.app.core.backup

import cn.sylatro.app.core.database.Category
import cn.sylatro.app.core.database.normalizeName
import cn.sylatro.app.core.database.Recipe
import cn.sylatro.app.core.database.RecipeFull
import cn.sylatro.app.core.database.RecipeIngredient
import cn.sylatro.app.core.database.RecipeStep
import cn.sylatro.app.core.database.ShoppingItem
import cn.sylatro.app.core.database.Tag
import cn.sylatro.app.core.database.validateCategories
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object BackupCodec {
    /**
     * Written into the manifest by encode; decode accepts this value and 1, 2 and 3.
     */
    const val VERSION = 4
    /**
     * decode requires the entry keys to equal this set exactly, and encode writes exactly these
     * five keys.
     */
    val names = setOf("manifest.json", "recipes.json", "categories.json", "tags.json", "shopping.json")

    fun encode(data: BackupData): Map<String, String> {
        // Writing JSONObject.NULL keeps the key present with an explicit null, which decode's
        // isNull checks read back as null.
        fun JSONObject.putNullable(key: String, value: Any?) = put(key, value ?: JSONObject.NULL)
        val categories = JSONArray(data.categories.map {
            JSONObject().put("id", it.id).put("name", it.name)
                .putNullable("parentId", it.parentId).put("sortOrder", it.sortOrder)
        })
        val tags = JSONArray(data.tags.map { JSONObject().put("id", it.id).put("name", it.name) })
        val shopping = JSONArray(data.shopping.map {
            JSONObject().put("id", it.id).put("name", it.name)
                .put("sourceRecipeNames", JSONArray(it.sourceRecipeNames))
                .put("note", it.note).put("bought", it.bought).put("sortOrder", it.sortOrder)
                .put("createdAt", it.createdAt).put("updatedAt", it.updatedAt)
        })
        // Tags are stored only as ids here, so decode needs tags.json to resolve them.
        val recipes = JSONArray(data.recipes.map { full ->
            val r = full.recipe
            JSONObject().put("id", r.id).putNullable("deletedAt", r.deletedAt)
                .put("name", r.name)
                .put("description", r.description).put("preparation", r.preparation)
                .put("sortOrder", r.sortOrder)
                .putNullable("coverPath", r.coverPath)
                .putNullable("categoryId", r.categoryId)
                .putNullable("prepareMinutes", r.prepareMinutes)
                .putNullable("cookMinutes", r.cookMinutes)
                .put("favorite", r.favorite).put("pinned", r.pinned)
                .putNullable("lastUsedAt", r.lastUsedAt)
                .put("createdAt", r.createdAt).put("updatedAt", r.updatedAt)
                .put("tagIds", JSONArray(full.tags.map { it.id }))
                .put("ingredients", JSONArray(full.ingredients.map {
                    // The owning recipe id is not written per ingredient or step; decode fills it
                    // in from the enclosing recipe's id.
                    JSONObject().put("id", it.id).put("name", it.name).put("amount", it.amount)
                        .put("unit", it.unit).put("amountNote", it.amountNote)
                        .put("isSeasoning", it.isSeasoning).put("sortOrder", it.sortOrder)
                }))
                .put("steps", JSONArray(full.steps.map {
                    JSONObject().put("id", it.id).put("content", it.content).put("heat", it.heat)
                        .putNullable("timerSeconds", it.timerSeconds)
                        .put("sortOrder", it.sortOrder)
                }))
        })
        // linkedMapOf keeps insertion order, so the manifest comes first when the entries are
        // iterated; its createdAt is the time of encoding, not of the data.
        return linkedMapOf(
            "manifest.json" to JSONObject().put("format", "my-recipe-backup")
                .put("version", VERSION).put("createdAt", System.currentTimeMillis()).toString(),
            "categories.json" to categories.toString(),
            "tags.json" to tags.toString(),
            "shopping.json" to shopping.toString(),
            "recipes.json" to recipes.toString()
        )
    }

    fun decode(entries: Map<String, String>): BackupData {
        // Set equality rejects both a missing entry and any extra entry.
        require(entries.keys == names) { "备份缺少必要的数据文件" }
        val manifest = JSONObject(entries.getValue("manifest.json"))
        // The version is compared as the raw parsed value, so it must equal one of the listed
        // integers.
        require(manifest.getString("format") == "my-recipe-backup" && manifest.get("version") in listOf(1, 2, 3, VERSION)) { "不支持此备份格式或版本" }
        val safeIntPart = 0..Int.MAX_VALUE

        // Caps every array, including each recipe's nested ingredient and step arrays, at 50,000
        // entries before any element is mapped.
        fun JSONArray.objects(): List<JSONObject> {
            require(length() <= 50_000) { "备份项目过多" }
            return (0 until length()).map { getJSONObject(it) }
        }
        fun JSONObject.nullableString(key: String) = if (isNull(key)) null else getString(key)
        fun JSONObject.nullableLong(key: String) = if (isNull(key)) null else getLong(key)
        // Minutes must be non-negative and fit in an Int
        fun Long?.safeInt() = this?.also { require(it in safeIntPart) }?.toInt()
        val categories = JSONArray(entries.getValue("categories.json")).objects().map {
            Category(it.getString("id"), it.getString("name"), it.nullableString("parentId"), it.getInt("sortOrder"))
        }
        val tags = JSONArray(entries.getValue("tags.json")).objects().map {
            Tag(it.getString("id"), it.getString("name"))
        }
        val shoppingList = JSONArray(entries.getValue("shopping.json")).objects().map {
            ShoppingItem(
                id = it.getString("id"),
                name = it.getString("name"),
                note = it.getString("note"),
                bought = it.getBoolean("bought"),
                sortOrder = it.getInt("sortOrder"),
                createdAt = it.getLong("createdAt"),
                updatedAt = it.getLong("updatedAt"),
                sourceRecipeNames = it.optJSONArray("sourceRecipeNames")?.let { sources ->
                    (0 until sources.length()).map(sources::getString)
                }.orEmpty()
            )
        }
        val recipes = JSONArray(entries.getValue("recipes.json")).objects().map { item ->
            val recipeId = item.getString("id")
            val recipe = Recipe(
                id = recipeId, name = item.getString("name"), description = item.getString("description"),
                coverPath = item.nullableString("coverPath"), categoryId = item.nullableString("categoryId"),
                prepareMinutes = item.nullableLong("prepareMinutes").safeInt(),
                cookMinutes = item.nullableLong("cookMinutes").safeInt(), favorite = item.getBoolean("favorite"),
                pinned = item.getBoolean("pinned"), lastUsedAt = item.nullableLong("lastUsedAt"),
                createdAt = item.getLong("createdAt"), updatedAt = item.getLong("updatedAt"),
                preparation = item.optString("preparation", ""), sortOrder = item.optInt("sortOrder", 0),
                deletedAt = item.nullableLong("deletedAt")
            )
            val ingredients = item.getJSONArray("ingredients").objects().map {
                // isSeasoning defaults to false when the key is absent.
                RecipeIngredient(it.getString("id"), recipeId, it.getString("name"), it.getString("amount"),
                    it.getString("unit"), it.getString("amountNote"), it.getInt("sortOrder"), it.optBoolean("isSeasoning", false))
            }
            val steps = item.getJSONArray("steps").objects().map {
                RecipeStep(it.getString("id"), recipeId, it.getString("content"), it.getString("heat"),
                    it.nullableLong("timerSeconds"), it.getInt("sortOrder"))
            }
            val recipeTagIds = item.getJSONArray("tagIds")
            // A recipe cannot reference more tags than exist without repeating one, so an
            // oversized array is rejected before the per-id lookup.
            require(recipeTagIds.length() <= tags.size) { "标签关联无效" }
            val recipeTags = (0 until recipeTagIds.length()).map {
                val id = recipeTagIds.getString(it)
                // Linear search per id; an id not found in tags.json throws IllegalStateException,
                // not IllegalArgumentException.
                tags.firstOrNull { tag -> tag.id == id } ?: error("标签关联不存在")
            }
            // Rejects the same tag being listed twice on one recipe.
            require(recipeTags.distinctBy { it.id }.size == recipeTags.size) { "标签关联重复" }
            RecipeFull(recipe, ingredients, steps, recipeTags)
        }
        val decoded = BackupData(recipes, categories, tags, shoppingList)
        // Runs only after every list is built, because the checks cross lists (for example, recipe
        // categoryId against categories).
        validate(decoded)
        return decoded
    }

    private fun validateIds(ids: List<String>) {
        // Ids must be unique within the given list; uniqueness across different lists is not
        // checked.
        require(ids.size == ids.distinct().size) { "备份标识重复" }
        // Accepts only the canonical form that UUID.toString gives back. An uppercase id parses,
        // but its round trip comes back lowercase and differs, so it fails; unparsable ids count
        // as false.
        require(ids.all { id -> runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false) }) { "备份标识无效" }
    }

    fun validate(data: BackupData) {
        // Public so that data not coming from decode can be checked too. Ingredient and step ids
        // are checked across all recipes together, not per recipe.
        validateIds(data.recipes.map { it.recipe.id }); validateIds(data.categories.map { it.id })
        validateIds(data.tags.map { it.id }); validateIds(data.shopping.map { it.id })
        validateIds(data.recipes.flatMap { it.ingredients }.map { it.id })
        validateIds(data.recipes.flatMap { it.steps }.map { it.id })
        validateCategories(data.categories)
        // Tag names must be non-blank and stay distinct after normalizeName; shopping names follow
        // the same rule on the next line.
        require(data.tags.none { it.name.isBlank() } && data.tags.map { normalizeName(it.name) }.distinct().size == data.tags.size) { "标签名称无效或重复" }
        require(data.shopping.none { it.name.isBlank() } && data.shopping.map { normalizeName(it.name) }.distinct().size == data.shopping.size) { "购物食材名称无效或重复" }
        // Within one shopping item, the source recipe names must be non-blank and free of exact
        // duplicates.
        data.shopping.forEach { require(it.sourceRecipeNames.none(String::isBlank) && it.sourceRecipeNames.distinct().size == it.sourceRecipeNames.size) { "购物来源菜名无效或重复" } }
        data.recipes.forEach { full ->
            val recipe = full.recipe
            // Repeats the non-negative minutes check, since data passed to validate directly never
            // went through safeInt.
            require(recipe.name.isNotBlank() && (recipe.prepareMinutes ?: 0) >= 0 && (recipe.cookMinutes ?: 0) >= 0) { "菜谱信息无效" }
            require(recipe.categoryId == null || data.categories.any { it.id == recipe.categoryId }) { "菜谱分类不存在" }
            // Only a relative images/<name>.jpg path with letters, digits, underscore or hyphen
            // passes; "images/a_1.jpg" is valid, while "images/../a.jpg" or an absolute path is
            // not.
            require(recipe.coverPath == null || recipe.coverPath.matches(Regex("images/[a-zA-Z0-9_-]+\\.jpg"))) { "图片路径无效" }
            full.ingredients.forEach {
                // The amount may be empty or a non-negative decimal. "1.5" gives signum 1 and
                // passes; "-2" gives -1 and fails; "abc" parses to null, defaults to -1 and fails.
                require(it.name.isNotBlank() && (it.amount.isEmpty() || (it.amount.toBigDecimalOrNull()?.signum() ?: -1) >= 0)) { "食材数量或名称无效" }
            }
            full.steps.forEach {
                // heat must be one of the four listed literals, and a timer, if set, must lie in 1
                // to 604,800 seconds (7 × 24 × 3600, one week).
                require(it.content.isNotBlank() && it.heat in listOf("未指定", "大火", "中火", "小火") && (it.timerSeconds == null || it.timerSeconds in 1..604_800)) { "步骤无效" }
            }
        }
    }
}
