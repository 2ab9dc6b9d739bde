/*
 * Marks a notification OPENED, then navigates to its detail route.
 */
package com.example.presentation.navigation

import androidx.navigation.NavHostController

import com.example.core.di.AppContainer
import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationLifecycleState

private suspend fun openNotification(
    navController: NavHostController,
    notification: InboxNotification,
    container: AppContainer
) {
    // The mark's result is ignored, so navigation still happens if the repository call throws.
    runCatching {
        container.notificationRepository.markState(notification.id, NotificationLifecycleState.OPENED)
    }
    navController.navigate(Screen.NotificationDetail.createRoute(notification.id))
}
