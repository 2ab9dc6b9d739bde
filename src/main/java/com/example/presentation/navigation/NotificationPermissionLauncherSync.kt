/*
 * Sends the user's notification permission decision, with their id and language, to the
 * notification registration manager through guardedRemoteCall, and passes any failure to
 * logRemoteFailure.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun notificationPermissionLauncherSync(
    container: AppContainer,
    allowed: Boolean,
    currentUserId: String,
    currentLang: String
) {
    guardedRemoteCall {
        container.notificationRegistrationManager.onPermissionDecision(
            allowed = allowed,
            userId = currentUserId,
            language = currentLang
        )
    }.onFailure {
        logRemoteFailure("notification permission sync", it)
    }
}
