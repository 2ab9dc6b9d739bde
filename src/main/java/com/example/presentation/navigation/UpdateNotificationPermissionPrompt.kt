/*
 * Recomputes the notification permission prompt flag: true only for a signed-in user on the home
 * route whose push consent is still unknown and whose Firebase setup is ready. Each call
 * overwrites the flag, so leaving home hides the prompt, and short-circuiting skips the readiness
 * check when an earlier condition fails.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent

internal suspend fun updateNotificationPermissionPrompt(
    currentUserId: String?,
    currentRoute: String?,
    container: AppContainer,
    pushConsent: State<LocalPushConsent>,
    showNotificationPermissionPrompt: MutableState<Boolean>
) {
    showNotificationPermissionPrompt.writeShowNotificationPermissionPrompt(
        currentUserId != null &&
            currentRoute == Screen.Home.route &&
            pushConsent.value == LocalPushConsent.UNKNOWN &&
            container.notificationRegistrationManager.isFirebaseReady()
    )
}
