package com.example.presentation.navigation

import com.example.core.di.AppContainer

/**
 * Returns the repository's Boolean result unchanged; adds no handling of its own.
 */
suspend fun signUp(
    container: AppContainer,
    username: String,
    email: String,
    password: String
): Boolean = container.authRepository.signUp(
    username = username,
    email = email,
    password = password
)
