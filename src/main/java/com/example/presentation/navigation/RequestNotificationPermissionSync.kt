package com.example.presentation.navigation

import com.example.core.di.AppContainer

/**
 * Makes the same guarded call as notificationPermissionLauncherSync and logs failures under the
 * same label, but takes allowed as its last parameter.
 */
internal suspend fun requestNotificationPermissionSync(
    container: AppContainer,
    currentUserId: String,
    currentLang: String,
    allowed: Boolean,
) {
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
