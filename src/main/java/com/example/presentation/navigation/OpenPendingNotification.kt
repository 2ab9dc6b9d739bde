/*
 * Opens the pending notification once a signed-in user is on a route that may be left: it loads
 * the notification, marks it opened, navigates to its destination and then clears the pending id.
 * If loading fails, the id stays pending for a later call, while a notification that no longer
 * exists is consumed without navigating.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.domain.model.NotificationLifecycleState
import com.example.domain.model.User

internal suspend fun openPendingNotification(
    currentUserId: String?,
    currentRoute: String?,
    navController: NavHostController,
    container: AppContainer,
    pendingNotificationIdState: State<String?>,
    currentUserState: State<User?>
) {
    val notificationId = pendingNotificationIdState.readPendingNotificationId() ?: return
    // Keep the notification pending until a user is signed in and the current screen may be left.
    if (currentUserId == null || currentRoute == null || currentRoute in notificationDeferredRoutes) return
    val notification = runCatching {
        container.notificationRepository.getNotification(notificationId)
    }.getOrElse { return }
    if (notification == null) {
        container.notificationOpenCoordinator.consume(notificationId)
        return
    }
    // A failed state update does not stop the navigation.
    runCatching {
        container.notificationRepository.markState(notification.id, NotificationLifecycleState.OPENED)
    }
    navController.navigate(
        notificationDestinationRoute(
            notification = notification,
            activityFrozen = currentUserState.readCurrentUser()?.activityFrozen == true
        )
    ) { launchSingleTop = true }
    // Runs only after navigate returns, so if navigation throws, the id stays pending.
    container.notificationOpenCoordinator.consume(notificationId)
}
