/*
 * Thin wrapper that asks the auth repository to log out.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun logoutAuthRepository(container: AppContainer) {
    container.authRepository.logout()
}
