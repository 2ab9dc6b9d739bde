package com.example.presentation.navigation

import com.example.core.di.AppContainer

private suspend fun requestNotificationPermissionSync(
    container: AppContainer,
    allowed: Boolean,
    currentUserId: String,
    currentLang: String
) {
    // Sync failures are logged and dropped; the permission decision itself is not undone.
    guardedRemoteCall {
        container.notificationRegistrationManager.onPermissionDecision(
            allowed = allowed,
            userId = currentUserId,
            language = currentLang
        )
    }.onFailure { throwable ->
        logRemoteFailure("notification permission sync", throwable)
    }
}
