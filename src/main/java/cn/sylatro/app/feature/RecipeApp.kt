/*
 * Builds the app's root Compose screen. It collects the view model's snapshot and event stream,
 * keeps a remaining-milliseconds state for the current timer that is passed to tickTimer
 * while the UI is started, and calls reconcileTimers on every resume. An incoming timer target is
 * routed to the kitchen screen and then cleared. All of this feeds the bottom bar, snackbar host
 * and body of a Scaffold inside JournalBook, while formatTime renders milliseconds as a clock
 * string.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cn.sylatro.app.core.timer.remainingMillis
import cn.sylatro.app.core.update.VersionViewModel
import kotlin.ranges.coerceAtLeast

@Composable
fun RecipeApp(
    vm: AppViewModel,
    timerTarget: Pair<String, String>?,
    consumeTarget: () -> Unit
) {
    val versionModel: VersionViewModel = viewModel()
    val navController = rememberNavController()
    val snapshotState = vm.snapshot.collectAsStateWithLifecycle()
    val snapshot by snapshotState
    val snackbar = remember { SnackbarHostState() }
    val backStack by navController.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to "recipes", so the bottom bar
    // always has a route to match.
    val route = backStack?.destination?.route ?: "recipes"
    val journalSheets = rememberJournalSheets()

    val activeTimer = snapshot.timer
    // Keyed on activeTimer, so a new or changed timer recreates the state seeded with its current
    // remaining time, and no timer gives 0.
    val timerTickState = remember(activeTimer) {
        mutableLongStateOf(activeTimer?.let { remainingMillis(it) } ?: 0L)
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Tick the remaining time only while a running timer exists and the UI is started.
    LaunchedEffect(activeTimer, lifecycleOwner) {
        // Timers that are absent or not running keep their seeded value, and the effect restarts
        // whenever activeTimer changes.
        if (activeTimer?.state != "RUNNING") return@LaunchedEffect
        // repeatOnLifecycle cancels the block below STARTED and relaunches it on return, so no
        // ticks run in the background.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            tickTimer(activeTimer, timerTickState)
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.run { reconcileTimers(vm) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a replaced lifecycleOwner from keeping a stale
        // callback.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so events are collected once for the whole composition.
    LaunchedEffect(Unit) {
        vm.events.collect(SnackbarNoticeCollector(snackbar, vm))
    }

    // Open the requested recipe step, or report that its recipe no longer exists.
    LaunchedEffect(timerTarget, snapshot.recipes, backStack != null) {
        // If neither branch matches, the target stays unconsumed, and the effect retries when
        // snapshot.recipes changes, for example after recipes load, or once the navigation graph
        // is set: the NavHost composes inside the Scaffold, after this effect can first run.
        timerTarget ?: return@LaunchedEffect
        if (backStack == null) return@LaunchedEffect
        if (snapshot.recipes.any { it.recipe.id == timerTarget.first }) {
            navController.navigate("kitchen/${timerTarget.first}?step=${timerTarget.second}") {
                launchSingleTop = true
            }
            consumeTarget()
        } else if (snapshot.timer?.recipeId == timerTarget.first) {
            vm.notify("原菜谱已删除，可在计时条上管理计时器")
            consumeTarget()
        }
    }

    JournalBook {
        Scaffold(
            bottomBar = { RecipeRouteContent(route, journalSheets) },
            snackbarHost = { RecipeAppSnackbarHost(snackbar) },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0)
        ) { innerPadding ->
            RecipeAppPaddingContent(vm, navController, journalSheets, snapshotState, versionModel, timerTickState)(innerPadding)
        }
    }
}

// Rounds up to whole seconds; shows hours only when needed.
fun formatTime(millis: Long): String {
    // Adding 999 before dividing rounds up, so 1001 ms gives 2 s, shown as "00:02". A negative
    // value clamps to "00:00", and 3,600,000 ms gives "1:00:00".
    val totalSeconds = (millis.coerceAtLeast(0) + 999) / 1000
    return if (totalSeconds >= 3600) {
        "%d:%02d:%02d".format(totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60)
    } else {
        "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
    }
}
