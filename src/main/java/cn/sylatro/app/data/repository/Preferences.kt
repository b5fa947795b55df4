/*
 * Persists two pieces of UI state, the recipe list sort and the home view, in the shared
 * preferences DataStore and exposes each as a Flow that emits again whenever stored values change.
 * On read, an IOException becomes empty preferences so the defaults apply, while any other error
 * still propagates. Each save writes its keys in a single edit call.
 */
package cn.sylatro.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.sylatro.app.core.database.RecipeSort
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class Preferences(private val context: Context) {

    private val sortKey = stringPreferencesKey("recipe_sort")
    private val descKey = booleanPreferencesKey("sort_desc")

    /** The last list sort used. */
    val sort: Flow<Pair<RecipeSort, Boolean>> = context.preferences.data.catch {
        if (it is IOException) emit(emptyPreferences()) else throw it
    }.map { prefs ->
        (RecipeSort.entries.find { it.name == prefs[sortKey] } ?: RecipeSort.MANUAL) to (prefs[descKey] ?: false)
    }

    suspend fun saveSort(sort: RecipeSort, desc: Boolean) {
        context.preferences.edit {
            it[sortKey] = sort.name
            it[descKey] = desc
        }
    }

    private val modeKey = stringPreferencesKey("home_mode")
    private val categoryKey = stringPreferencesKey("home_category")

    /** The last home view (mode + chosen category). */
    val home: Flow<Pair<String, String?>> = context.preferences.data.catch {
        if (it is IOException) emit(emptyPreferences()) else throw it
    }.map { prefs ->
        (prefs[modeKey] ?: "全部") to prefs[categoryKey]
    }

    suspend fun saveHome(mode: String, category: String?) {
        context.preferences.edit {
            it[modeKey] = mode
            // Removing the key on null makes home emit null instead of an older category.
            if (category == null) it.remove(categoryKey) else it[categoryKey] = category
        }
    }
}
