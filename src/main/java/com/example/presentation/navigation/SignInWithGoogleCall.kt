/*
 * Starts Google sign-in through the auth repository, and errors reach the caller.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun signInWithGoogleCall(container: AppContainer) {
    container.authRepository.signInWithGoogle()
}
