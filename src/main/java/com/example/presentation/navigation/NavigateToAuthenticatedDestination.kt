/*
 * Suspends until a user is signed in, chooses that user's destination, and navigates there.
 */
package com.example.presentation.navigation

import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

suspend fun navigateToAuthenticatedDestination(
    container: AppContainer,
    navController: NavHostController
) {
    // Waits for the first signed-in user before leaving the auth screens
    val user = container.authRepository.currentUser.filterNotNull().first()
    val destination = authenticatedDestination(
        container,
        user.id,
        user.activityFrozen
    )
    navController.navigate(destination) {
        // Inclusive, so the AuthDemo entry is removed along with everything above it and back does
        // not lead to it.
        popUpTo(Screen.AuthDemo.route) { inclusive = true }
    }
}
