package com.example.presentation.navigation

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.domain.model.RecordingTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onDismissAndRun(logout: () -> Unit, showLogout: MutableState<Boolean>) {
    setFlag(showLogout, false)
    logout()
}

private fun onConfirmLaunch(
    scope: kotlinx.coroutines.CoroutineScope,
    showConfirmLaunch: MutableState<Boolean>,
    container: AppContainer
) {
    // The dialog closes before the refresh starts, and the refresh runs only while scope is
    // active.
    setFlag(showConfirmLaunch, false)
    scope.launch {
        container.refreshContainer()
    }
}

private fun onTaskSelected(
    pendingSubmissionTaskIds: Set<String>,
    task: RecordingTask,
    context: Context,
    navController: NavHostController,
    selectedTask: MutableState<RecordingTask?>
) {
    // Selection is cleared on both branches, so the picker closes even when a pending task blocks
    // navigation.
    setSelectedTask(selectedTask, null)
    if (pendingSubmissionTaskIds.contains(task.id)) {
        showTaskPendingMessage(context)
    } else {
        navController.navigate(Screen.RecordingStudio.createRoute(task.id))
    }
}

private fun DisposableEffectScope.networkCallbackEffect(
    accessToken: String?,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer
): DisposableEffectResult {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val token = accessToken

    return if (token != null && connectivityManager != null) {
        val networkCallback = AppNetworkCallback(scope, container, token)
        // A failed registration is logged rather than thrown, so composition continues without
        // network updates.
        val registrationResult = runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
        registrationResult.exceptionOrNull()?.let {
            logRemoteFailure("network callback registration", it)
        }
        val registered = registrationResult.isSuccess
        onDispose {
            // Only unregister a callback that was actually registered
            if (registered) {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
        }
    } else {
        // With no token or no ConnectivityManager, nothing is registered, so disposal has nothing
        // to undo.
        onDispose { }
    }
}

private fun navigateToItem(navController: NavHostController, item: NavigationItem) {
    navController.navigate(item.route) {
        // Popping to the start destination with saveState, then restoring on arrival, keeps one
        // saved back stack per item; launchSingleTop stops reselecting an item from stacking a
        // duplicate.
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun NavItemLabel(text: String, selected: Boolean) {
    Text(
        text = text,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}
