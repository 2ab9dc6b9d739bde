/*
 * Once a user id is known and the current route is the auth demo screen, navigates to the
 * destination authenticatedDestination picks and removes auth demo from the back stack.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.example.core.di.AppContainer
import com.example.domain.model.User

internal suspend fun authDemoRedirect(
    currentUserId: String?,
    currentRoute: String?,
    container: AppContainer,
    navController: NavHostController,
    currentUser: State<User?>
) {
    val userId = currentUserId ?: return
    if (currentRoute != Screen.AuthDemo.route) return

    // The user is read at call time, and a null user counts as not frozen.
    val freshUser = currentUser.value
    val destination = authenticatedDestination(
        container = container,
        userId = userId,
        activityFrozen = freshUser?.activityFrozen == true
    )
    navController.navigate(destination) {
        // The inclusive pop also removes the auth demo entry itself, so Back cannot return to it.
        popUpTo(Screen.AuthDemo.route) {
            inclusive = true
        }
    }
}
