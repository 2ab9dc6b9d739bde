/*
 * Hands a new password to the auth repository to update.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun updatePassword(container: AppContainer, password: String) {
    container.authRepository.updatePassword(password)
}
