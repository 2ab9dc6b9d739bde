/*
 * Declines the initial notification prompt through a guarded remote call and logs any failure
 * instead of passing it on.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun declineInitialPromptRemotely(container: AppContainer) {
    guardedRemoteCall { declineInitialNotificationPrompt(container) }.onFailure {
        logRemoteFailure("notification prompt preference", it)
    }
}
