/*
 * Asks the auth repository to resend the signup code for an email.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun resendSignupCode(container: AppContainer, email: String) {
    container.authRepository.resendSignupCode(email)
}
