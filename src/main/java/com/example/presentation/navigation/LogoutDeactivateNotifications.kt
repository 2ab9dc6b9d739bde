/*
 * Deactivates notification registration ahead of logout, tagging the reason and clearing prepared
 * messaging state.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun logoutDeactivateNotifications(container: AppContainer) {
    container.notificationRegistrationManager.deactivateBeforeLogout(
        reason = "logout",
        clearPreparedMessaging = true
    )
}
