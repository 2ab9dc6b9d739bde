/*
 * Leaves the splash screen for the signed-in user's destination from authenticatedDestination, or
 * for the auth demo route when there is no user id.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.example.core.di.AppContainer
import com.example.domain.model.User

internal suspend fun authenticatedStartNavigation(
    container: AppContainer,
    navController: NavHostController,
    currentUser: State<User?>
) {
    val destination = currentUser.value?.id?.let { userId ->
        authenticatedDestination(
            container = container,
            userId = userId,
            activityFrozen = currentUser.value?.activityFrozen == true
        )
    } ?: Screen.AuthDemo.route
    navController.navigate(destination) {
        // Inclusive pop removes the splash as well, so Back cannot return to it.
        popUpTo(Screen.Splash.route) { inclusive = true }
    }
}
