/*
 * Keeps a user whose activity is frozen inside a fixed set of profile, support, notification and
 * legal routes, and sends any other route to Profile.
 */
package com.example.presentation.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.example.domain.model.User

internal fun frozenActivityRedirect(
    currentRoute: String?,
    navController: NavHostController,
    currentUser: State<User?>
) {
    val user = currentUser.value ?: return
    // No user, an unfrozen user or an unknown route leaves nothing to enforce.
    if (!user.activityFrozen || currentRoute == null) return

    val allowedFrozenRoutes = setOf(
        Screen.Profile.route,
        Screen.ProfileSetup.route,
        Screen.Support.route,
        Screen.Notifications.route,
        Screen.NotificationDetail.route,
        Screen.NotificationPreferences.route,
        Screen.SupportNotification.route,
        Screen.Privacy.route,
        Screen.Terms.route,
        Screen.About.route
    )

    if (currentRoute !in allowedFrozenRoutes) {
        navController.navigate(Screen.Profile.route) {
            // Pops back to the graph's start destination but keeps it, and launchSingleTop stops a
            // second Profile copy from stacking up.
            popUpTo(navController.graph.findStartDestination().id) { inclusive = false }
            launchSingleTop = true
        }
    }
}
