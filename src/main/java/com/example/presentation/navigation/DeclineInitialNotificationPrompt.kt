/*
 * Forwards a decline of the initial notification prompt to the container's registration manager.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun declineInitialNotificationPrompt(container: AppContainer) {
    container.notificationRegistrationManager.declineInitialPrompt()
}
