/*
 * Passes an email and recovery code to the auth repository for verification.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun verifyRecoveryCode(container: AppContainer, email: String, code: String) {
    container.authRepository.verifyRecoveryCode(email = email, code = code)
}
