/*
 * Hosts snackbars from the given state, showing each as plain message text with no action button.
 */
package cn.sylatro.app.feature

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RecipeSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar) { Text(it.visuals.message) }
}
