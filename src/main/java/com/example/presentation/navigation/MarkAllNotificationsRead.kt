/*
 * Asks the repository to mark every notification read, discarding any failure silently.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun markAllNotificationsRead(container: AppContainer) {
    runCatching {
        container.notificationRepository.markAllRead()
    }
}
