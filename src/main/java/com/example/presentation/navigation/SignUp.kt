/*
 * Registers a user through the auth repository and returns its Boolean result unchanged, passing
 * arguments by name.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

suspend fun signUp(
    container: AppContainer,
    fullName: String,
    email: String,
    password: String
): Boolean = container.authRepository.signUp(
    fullName = fullName,
    email = email,
    password = password
)
