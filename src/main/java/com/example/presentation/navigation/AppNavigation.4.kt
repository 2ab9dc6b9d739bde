package com.example.presentation.navigation

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent
import com.example.core.utils.tr
import com.example.domain.model.RecordingTask
import com.example.domain.model.User
import com.example.presentation.notifications.NotificationPermissionPrompt
import com.example.ui.theme.lime
import com.example.ui.theme.limeInk
import com.example.ui.theme.paperBorder
import com.example.ui.theme.paperSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composable content of the navigation screen: the launched effects, the notification
// permission, recording and version dialogs, and the bottom navigation bar.
@Composable
private fun AppNavigationContent(
    currentRoute: String,
    currentUser: State<User?>,
    userId: String,
    sessionToken: String,
    container: AppContainer,
    appSettings: State<AppSettings>,
    localPushConsent: State<LocalPushConsent?>,
    currentLanguage: State<String>,
    navController: NavHostController,
    showNotificationPermissionPrompt: MutableState<Boolean>,
    pendingRecordingTask: MutableState<RecordingTask?>,
    permissionRequest: () -> Unit,
    activity: Context,
    scope: CoroutineScope,
    pushToken: MutableState<String?>,
    completedTaskIds: Set<String>,
    showBottomBar: Boolean,
    navigationItems: List<NavigationItem>,
    content: @Composable (PaddingValues) -> Unit
) {
    // Restarts whenever the user, session, consent or push token changes, so registration is
    // re-synced after sign-in, after a consent answer and when a token arrives; null consent and
    // token are passed through as they are.
    LaunchedEffect(userId, sessionToken, localPushConsent.value, pushToken.value) {
        container.authRepository.syncPushRegistration(userId, sessionToken, localPushConsent.value, pushToken.value)
    }

    val consent = localPushConsent.value
    // Consent is read outside the effect so that it acts as a key. The prompt shows only while
    // consent is null; once a true or false answer is stored it stays hidden, but while still null
    // it reopens on each user or route change.
    LaunchedEffect(userId, currentRoute, consent) {
        showNotificationPermissionPrompt.value = consent == null
    }

    val language = currentLanguage.value
    val user = currentUser.value
    // Re-navigates to the current route on language, user or route change. A frozen user is
    // skipped here and left to the frozen-route effect below.
    LaunchedEffect(language, userId, currentRoute, user?.activityFrozen) {
        if (user?.activityFrozen != true) navController.navigate(currentRoute)
    }

    if (showNotificationPermissionPrompt.value) {
        NotificationPermissionPrompt(
            onRequest = {
                showNotificationPermissionPrompt.value = false
                permissionRequest()
            },
            onDismiss = {
                scope.launch {
                    // Runs in the outer scope rather than the composition, so the write is not
                    // cancelled when the prompt leaves composition on the next line.
                    container.authRepository.updateLocalPushConsent(false)
                }
                showNotificationPermissionPrompt.value = false
            }
        )
    }

    pendingRecordingTask.value?.let { task ->
        AlertDialog(
            onDismissRequest = { pendingRecordingTask.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingRecordingTask.value = null
                        if (task.id !in completedTaskIds) {
                            // Already completed tasks are not recorded again; the dialog still
                            // closes.
                            navController.navigate("recording/${task.id}")
                        }
                    },
                    modifier = Modifier.testTag("confirm_recording_advice")
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRecordingTask.value = null }) { Text("Annuler") }
            },
            icon = { Icon(Icons.Default.Info, null) },
            title = { Text("Conseil d'enregistrement") },
            text = { Text(recordingAdvice(task)) }
        )
    }

    // Collection lasts until userId changes or this content leaves composition. Null server
    // progress is ignored.
    LaunchedEffect(userId) {
        launch {
            container.userProgressRepository.getUserProgress(userId).collect { serverProgress ->
                serverProgress?.let { container.sessionManager.syncSessionUser(it) }
            }
        }
    }

    DisposableEffect(userId, activity) { onDispose { } }

    LaunchedEffect(userId, currentRoute) {
        // Read at run time rather than used as a key, so the session is restored only when no user
        // is loaded yet.
        if (currentUser.value == null) {
            container.sessionManager.restoreSession(userId)
        }
    }

    LaunchedEffect(user?.activityFrozen, currentRoute) {
        // The route check stops repeated navigation onto the frozen screen.
        if (currentUser.value?.activityFrozen == true && currentRoute != AppRoute.ActivityFrozen.route) {
            navController.navigate(AppRoute.ActivityFrozen.route)
        }
    }

    // Both dismiss and confirm are empty, so this dialog cannot be closed. It appears only for a
    // signed-in user.
    if (user != null && isVersionBelow("1.14.0", appSettings.value.minimumAppVersion)) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Mise à jour requise") },
            text = {
                Text("Une version plus récente de Tadwin est nécessaire." + if (appSettings.value.supportContact.isBlank()) "" else " Contact : ${appSettings.value.supportContact}")
            }
        )
    }

    Scaffold(bottomBar = {
        if (showBottomBar) {
            NavigationBar(
                containerColor = paperSurface,
                modifier = Modifier.drawBehind {
                    drawLine(
                        color = paperBorder,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            ) {
                navigationItems.forEach { item ->
                    val label = tr(item.titleAr, item.titleFr)
                    // Exact string match, so parameterised routes such as "recording/{id}" select
                    // no item.
                    val selected = currentRoute == item.route
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(item.route)
                        },
                        modifier = Modifier.testTag(item.testTag),
                        icon = { Icon(item.icon, label) },
                        label = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) },
                        alwaysShowLabel = false,
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = limeInk,
                            selectedTextColor = textPrimary,
                            indicatorColor = lime,
                            unselectedIconColor = textMuted,
                            unselectedTextColor = textMuted
                        )
                    )
                }
            }
        }
    }) { innerPadding ->
        content(innerPadding)
    }
}
