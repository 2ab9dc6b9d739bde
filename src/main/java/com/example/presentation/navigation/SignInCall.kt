/*
 * Passes the credentials to the auth repository, and errors propagate to the caller.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun signInCall(container: AppContainer, email: String, password: String) {
    container.authRepository.signIn(email, password)
}
