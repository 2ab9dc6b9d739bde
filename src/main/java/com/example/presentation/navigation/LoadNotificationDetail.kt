/*
 * Loads one notification into a produceState-backed detail screen state, moving from Loading to
 * Loaded or Error, and marks the notification READ on the way.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.ProduceStateScope

import com.example.core.di.AppContainer
import com.example.domain.model.NotificationLifecycleState
import com.example.presentation.notifications.NotificationDetailUiState

import java.util.concurrent.CancellationException

internal suspend fun ProduceStateScope<NotificationDetailUiState>.loadNotificationDetail(
    container: AppContainer,
    notificationId: String
) {
    value = NotificationDetailUiState.Loading
    // The outer try turns a failed lookup or a missing notification into Error. Cancellation is
    // rethrown so the producing coroutine can stop.
    value = try {
        val notification = container.notificationRepository.getNotification(notificationId)
        if (notification == null) {
            NotificationDetailUiState.Error
        } else {
            // The READ mark is awaited before Loaded is set, so a slow mark delays the content.
            try {
                container.notificationRepository.markState(
                    notification.id,
                    NotificationLifecycleState.READ
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // A failed read mark still shows the notification
            }
            NotificationDetailUiState.Loaded(notification)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        NotificationDetailUiState.Error
    }
}
