/*
 * Asks the auth repository to send password recovery for an email.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun sendPasswordRecovery(container: AppContainer, email: String) {
    container.authRepository.sendPasswordRecovery(email)
}
