/*
 * Syncs push registration for the signed-in user through pushPermissionSync, skips the call when
 * no one is signed in, and turns any failure into a log entry rather than an error for the caller.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent

internal suspend fun notificationRegistrationSync(
    currentUserId: String?,
    container: AppContainer,
    currentLang: String,
    pushConsent: State<LocalPushConsent>,
    notificationPermissionGranted: MutableState<Boolean>
) {
    // A null id means no signed-in user, so there is nothing to register.
    if (currentUserId == null) return
    guardedRemoteCall {
        pushPermissionSync(
            container = container,
            userId = currentUserId,
            currentLang = currentLang,
            pushConsent = pushConsent,
            notificationPermissionGranted = notificationPermissionGranted
        )
    }.onFailure { error ->
        logRemoteFailure("notification registration sync", error)
    }
}
