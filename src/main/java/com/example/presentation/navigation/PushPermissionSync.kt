/*
 * Chooses which registration call to make from the stored push consent and the notification
 * permission flag.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent

internal suspend fun pushPermissionSync(
    container: AppContainer,
    userId: String,
    currentLang: String,
    pushConsent: State<LocalPushConsent>,
    notificationPermissionGranted: MutableState<Boolean>
) {
    // Stored consent GRANTED with the permission flag false is sent as a denied decision. Every
    // other combination, including consent that is not GRANTED, goes through the regular
    // authenticated sync.
    if (pushConsent.value == LocalPushConsent.GRANTED && !notificationPermissionGranted.value) {
        container.notificationRegistrationManager.onPermissionDecision(
            allowed = false,
            userId = userId,
            language = currentLang
        )
    } else {
        container.notificationRegistrationManager.syncForAuthenticatedUser(
            userId,
            currentLang
        )
    }
}
