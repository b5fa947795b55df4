/*
 * Hosts the app's snackbars, drawing each shown message as a default Material 3 Snackbar;
 * SnackbarNoticeCollector displays notices through this state.
 */
package cn.sylatro.app.feature

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/** 应用级 Snackbar 宿主。 */
@Composable
internal fun RecipeAppSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar, snackbar = { data -> Snackbar(data) })
}
