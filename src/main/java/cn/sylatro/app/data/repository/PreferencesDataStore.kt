/*
 * Backs every read and write in Preferences with one named DataStore.
 */
package cn.sylatro.app.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.preferences by preferencesDataStore(name = "recipe_preferences")
