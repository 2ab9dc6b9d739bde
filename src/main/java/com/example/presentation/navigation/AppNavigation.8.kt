package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.AppSettings
import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationPreference
import com.example.domain.model.RecordingTask
import com.example.domain.model.SupportTicket
import com.example.domain.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@androidx.compose.runtime.Composable
private fun AnimatedContentScope.supportDestination(
    userId: String,
    container: AppContainer,
    tickets: State<List<SupportTicket>>
) {
    val allTickets = tickets.value
    // Keyed on userId so a changed user never sends tickets under the previous id.
    val sendTicket = androidx.compose.runtime.remember<suspend (String, String) -> Unit>(userId, container) {
        { subject, message ->
            container.repository.createSupportTicket(userId, subject, message)
        }
    }
    com.example.presentation.support.SupportScreen(tickets = allTickets, onSend = sendTicket)
}

@androidx.compose.runtime.Composable
private fun AnimatedContentScope.notificationsDestination(
    navController: NavHostController,
    scope: CoroutineScope,
    container: AppContainer,
    notifications: State<List<InboxNotification>>
) {
    val allNotifications = notifications.value
    val onBack = androidx.compose.runtime.remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onNotification = androidx.compose.runtime.remember(scope, navController, container) {
        { notification: InboxNotification -> openNotification(scope, navController, container, notification) }
    }
    val onMarkAllRead = androidx.compose.runtime.remember(scope, container) {
        { markAllRead(scope, container) }
    }
    val onOpenPreferences = androidx.compose.runtime.remember(navController) {
        { navController.navigate(Screen.NotificationPreferences.route) }
    }
    com.example.presentation.notifications.NotificationsScreen(
        notifications = allNotifications,
        onBack = onBack,
        onNotificationOpen = onNotification,
        onMarkAllRead = onMarkAllRead,
        onOpenPreferences = onOpenPreferences
    )
}

private fun openNotification(
    scope: CoroutineScope,
    navController: NavHostController,
    container: AppContainer,
    notification: InboxNotification
) {
    // The read mark is written before navigating, in the same coroutine, so navigation waits for
    // the repository call; if that call throws, the navigation is skipped.
    scope.launch {
        container.repository.markNotificationAsRead(notification.id)
        // This path always passes false for the frozen flag, unlike openInboxNotification.
        navController.navigate(notificationDestinationRoute(notification, false))
    }
}

private fun markAllRead(scope: CoroutineScope, container: AppContainer) {
    scope.launch { container.repository.markAllNotificationsAsRead() }
}

@androidx.compose.runtime.Composable
private fun AnimatedContentScope.notificationPreferencesDestination(
    container: AppContainer,
    navController: NavHostController,
    onOpenDialog: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    preferences: State<List<NotificationPreference>>,
    isPreferenceBusy: androidx.compose.runtime.MutableState<Boolean>,
    pushConsent: State<LocalPushConsent?>
) {
    val allPreferences = preferences.value
    val preferenceAction = isPreferenceBusy.value
    // A null consent is treated the same as a refusal.
    val pushAllowed = pushConsent.value == LocalPushConsent.GRANTED
    val firebaseReady = container.notificationRegistrationManager.isFirebaseReady()
    val onBack = androidx.compose.runtime.remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onOpenSystemSettings = androidx.compose.runtime.remember(context) {
        { openSystemNotificationSettings(context); Unit }
    }
    val onToggle = androidx.compose.runtime.remember(scope, container) {
        { preference: NotificationPreference -> togglePreference(scope, container, preference) }
    }
    com.example.presentation.notifications.NotificationPreferencesScreen(
        preferences = allPreferences,
        isBusy = preferenceAction,
        pushAllowed = pushAllowed,
        firebaseReady = firebaseReady,
        onBack = onBack,
        onOpenDialog = onOpenDialog,
        onOpenSystemSettings = onOpenSystemSettings,
        onToggle = onToggle
    )
}

private fun togglePreference(
    scope: CoroutineScope,
    container: AppContainer,
    preference: NotificationPreference
) {
    // Mandatory categories cannot be switched off, so a tap on one does nothing and no repository
    // call is made.
    if (!preference.category.isMandatory) {
        scope.launch { container.repository.toggleNotificationPreference(preference) }
    }
}

@androidx.compose.runtime.Composable
private fun AnimatedContentScope.tasksDestination(
    pendingTasks: Set<String>,
    context: Context,
    dailyRecordingLimitSeconds: Int,
    appSettings: State<AppSettings>,
    tasks: State<List<RecordingTask>>,
    selectedTask: MutableState<RecordingTask?>,
    backStackEntry: NavBackStackEntry
) {
    // The taskId argument may be absent; null is then passed through as no task to launch.
    val launchTaskId = backStackEntry.arguments?.getString("taskId")
    val settings = appSettings.value
    // Maintenance mode replaces the whole list, so no task can be started while it is on.
    if (settings.maintenanceMode) {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            androidx.compose.material3.Text(
                text = tr("التسجيلات متوقفة مؤقتًا للصيانة. حاول لاحقًا.", "Les enregistrements sont temporairement suspendus.")
            )
        }
    } else {
        val allTasks = tasks.value
        // The keys make the callback rebuild when the pending set or the limit changes, so a click
        // never checks stale values.
        val startTask = androidx.compose.runtime.remember(pendingTasks, context, dailyRecordingLimitSeconds) {
            { task: RecordingTask ->
                when {
                    pendingTasks.contains(task.id) -> showTaskPendingMessage(context)
                    // 2 * 60 * 60 = 7200 seconds, two hours. The check is >=, so reaching exactly
                    // 7200 already blocks. The pending check comes first, so a pending task shows
                    // its own message even past the limit.
                    dailyRecordingLimitSeconds >= 2 * 60 * 60 -> Toast.makeText(
                        /* context = */ context,
                        /* text = */ AppLanguageManager.tr(
                            "وصلت إلى الحد اليومي للتسجيل (ساعتان). يمكنك المتابعة غدًا.",
                            "Vous avez atteint la limite quotidienne de 2 heures. Revenez demain."
                        ),
                        /* duration = */ Toast.LENGTH_LONG
                    ).show()
                    else -> selectedTask.value = task
                }
                // The explicit Unit fixes the lambda's result type whichever branch runs.
                Unit
            }
        }
        com.example.presentation.tasks.TasksScreen(
            tasks = allTasks,
            onTaskClick = startTask,
            launchTaskId = launchTaskId,
            pendingTasks = pendingTasks
        )
    }
}

private fun currentIntValue(state: MutableIntState): Int = state.intValue

private fun openInboxNotification(
    navController: NavHostController,
    currentUser: State<User?>,
    notification: InboxNotification
) {
    val user = currentUser.value
    // A null user counts as not frozen. launchSingleTop keeps a repeated open from stacking a
    // second copy of the same destination on top.
    navController.navigate(notificationDestinationRoute(notification, user?.activityFrozen == true)) {
        launchSingleTop = true
    }
}
