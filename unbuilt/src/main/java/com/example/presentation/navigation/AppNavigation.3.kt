/*
 * Sets up the app's top-level navigation state: a nav controller, a coroutine scope and a
 * notification-permission flag seeded from a system check. Three things update that flag: the
 * permission dialog result, each resume event, and a direct system read below Android 13. Each
 * explicit request also saves the outcome in the recording database settings and then shows a
 * granted or denied message. The recorder and video-library callbacks clear the selected video
 * intent before navigating.
 */
package com.example.presentation.navigation

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.rememberNavController
import com.example.R
import com.example.core.di.AppContainer
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    appContainer: AppContainer,
    editorIntent: SelectedVideoIntent?,
    onConsumeIntent: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val navController = rememberNavController()
    val appScope = rememberCoroutineScope()
    // Both strings are resolved during composition because stringResource is composable and cannot
    // be called from the launcher callback or the coroutines below.
    val permissionGrantedMessage = stringResource(R.string.notification_permission_granted)
    val permissionDeniedMessage = stringResource(R.string.notification_permission_denied)
    // remember keeps this first system read across recompositions, so the flag changes only
    // through the assignments further down.
    var permissionGranted by remember { mutableStateOf(hasSystemNotificationPermission(context)) }
    var notificationPermissionHandled by remember { mutableStateOf(false) }
    var selectedVideoIntent by remember { mutableStateOf<SelectedVideoIntent?>(null) }

    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // The dialog result alone is not trusted; the system state must agree as well.
            val actuallyGranted = granted && hasSystemNotificationPermission(context)

            permissionGranted = actuallyGranted
            appScope.launch {
                appContainer.recordingDatabase.editSettings(
                    notificationPermissionGranted = actuallyGranted
                )
                // The message runs after editSettings in the same coroutine, so it appears only
                // once the setting is saved; if that call throws, no message is shown.
                appContainer.showMessage(
                    if (actuallyGranted) permissionGrantedMessage else permissionDeniedMessage
                )
            }
        }

    // The permission can change in system settings while the app is in the background,
    // so it is read again on every resume.
    DisposableEffect(context, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permissionGranted = hasSystemNotificationPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the effect leaves composition or context or lifecycleOwner
        // changes, so an old lifecycle never holds a stale observer.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // For example, on API 33 the system dialog opens and its callback sets the state, while on API
    // 32 the state is set at once from the current system value.
    val requestNotificationPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // No runtime request exists before Android 13, so the current state is used directly.
            val systemGranted = hasSystemNotificationPermission(context)
            permissionGranted = systemGranted
            appScope.launch {
                appContainer.recordingDatabase.editSettings(
                    notificationPermissionGranted = systemGranted
                )
                appContainer.showMessage(
                    if (systemGranted) permissionGrantedMessage else permissionDeniedMessage
                )
            }
        }
    }

    val openRecorder: () -> Unit = {
        selectedVideoIntent = null
        navController.navigate(Screen.Recorder.route) {
            // launchSingleTop stops a second Recorder entry from stacking on top, and restoreState
            // brings back that destination's saved state if some was saved.
            launchSingleTop = true
            restoreState = true
        }
    }
    val openVideoLibrary: () -> Unit = {
        selectedVideoIntent = null
        navController.navigate(Screen.VideoManager.route) {
            // Same rule as the recorder route: no duplicate entry on top, and any saved state is
            // restored.
            launchSingleTop = true
            restoreState = true
        }
    }
}
