/*
 * Passes an email and signup code to the auth repository for verification.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun verifySignupCode(container: AppContainer, email: String, code: String) {
    container.authRepository.verifySignupCode(email = email, code = code)
}
