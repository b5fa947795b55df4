/*
 * Lays out the main content area inside the scaffold padding: an optional timer banner, a busy
 * progress bar, and a navigation host filling the rest. The class holds the shared view models,
 * nav controller, sheets, snapshot and countdown state, then is invoked as a composable with the
 * padding. Each route receives some of these same objects, so every screen reads one snapshot and
 * drives one controller.
 */
package cn.sylatro.app.feature

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import cn.sylatro.app.core.database.AppSnapshot
import cn.sylatro.app.core.update.VersionViewModel

internal class RecipeAppPaddingContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val sheets: JournalSheets,
    private val snapshot: State<AppSnapshot>,
    private val updates: VersionViewModel,
    private val remaining: MutableLongState,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Reading snapshot.value here subscribes this composable, so the banner shows or hides
            // as soon as the snapshot gains or loses a timer.
            val timer = snapshot.value.timer
            if (timer != null) Surface(
                Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                TimerRow(timer, remaining, snapshot, nav, vm)
            }
            // The bar sits between the banner and the screens and takes height only while vm.busy
            // is true.
            if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Every captured object is a remember key, so recomposition reuses the same builder
            // lambda until one of them changes.
            val navigationBuilder: NavGraphBuilder.() -> Unit =
                remember(sheets, vm, snapshot, nav, updates, remaining) {
                    {
                        composable("recipes") { RecipeSheetDeckRoute(this, it, sheets, vm, nav, snapshot) }
                        composable("version") { VersionRoute(this, it, updates, nav) }
                        composable("trash") { TrashRoute(this, it, vm, nav, snapshot) }
                        composable("taxonomy") { TaxonomyRoute(this, it, vm, nav, snapshot) }
                        composable("detail/{id}") { RecipeDetailRoute(nav, vm, snapshot)(this, it) }
                        composable("editor/{id}") { EditorRoute(vm, snapshot, nav)(this, it) }
                        // The step value follows the id as a query parameter, and this is the only
                        // route given the countdown state.
                        composable("kitchen/{id}?step={step}") { KitchenRoute(nav, vm, remaining, snapshot)(this, it) }
                    }
                }
            // weight(1f) gives the host all height left after the banner and bar. A new screen
            // slides in from one sixteenth of the width, for example 67 px on a 1080 px screen,
            // and a popped one slides out by that fraction.
            NavHost(
                navController = nav,
                startDestination = "recipes",
                modifier = Modifier.weight(1f),
                enterTransition = {
                    fadeIn(tween(180)) + slideInHorizontally(tween(200)) { it / 16 }
                },
                exitTransition = {
                    fadeOut(tween(110))
                },
                popEnterTransition = {
                    fadeIn(tween(150))
                },
                popExitTransition = {
                    fadeOut(tween(130)) +
                        slideOutHorizontally(tween(150)) { it / 16 }
                },
                builder = navigationBuilder,
            )
        }
    }
}
