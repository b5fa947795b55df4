/*
 * Builds the normalized text fields of each recipe once: its name, category path, ingredient names
 * and tag names. search then keeps a candidate only if every query term is a case-insensitive
 * substring of at least one of its fields. Candidates must come from the recipes given to the
 * constructor, because getValue throws for unknown ids.
 */
package cn.sylatro.app.core.database

class RecipeSearchIndex(
    recipes: List<RecipeFull>,
    categories: List<Category>,
) {
    private val fieldsById = buildMap<String, List<String>> {
        val pathCache = hashMapOf<String?, String>()
        for (recipe in recipes) {
            val categoryId = recipe.recipe.categoryId
            put(
                recipe.recipe.id,
                buildList {
                    add(normalizeName(recipe.recipe.name))
                    // Recipes in the same category share one path computation, and null is cached
                    // as its own key.
                    add(pathCache.getOrPut(categoryId) { normalizeName(categoryPath(categoryId, categories)) })
                    recipe.ingredients.forEach { add(normalizeName(it.name)) }
                    recipe.tags.forEach { add(normalizeName(it.name)) }
                },
            )
        }
    }

    fun search(candidates: List<RecipeFull>, query: String): List<RecipeFull> {
        val terms = normalizeName(query).split(searchWhitespace).filter { it.isNotBlank() }
        if (terms.isEmpty()) return candidates
        return candidates.filter { recipe ->
            val fields = fieldsById.getValue(recipe.recipe.id)
            // For "beef soup", "beef" may match an ingredient and "soup" the name.
            terms.all { term -> fields.any { value -> value.contains(term, ignoreCase = true) } }
        }
    }
}
