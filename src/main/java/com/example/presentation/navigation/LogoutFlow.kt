/*
 * Runs logout as two guarded steps in order: notification cleanup, whose failure is only logged,
 * then the auth logout, whose result decides between navigation and a localized error toast.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager

/** Best-effort notification deactivation, then logout and return to the auth screen. */
internal suspend fun logoutFlow(
    container: AppContainer,
    navController: NavHostController,
    context: Context
) {
    // A cleanup failure does not block logout, so the user can still sign out.
    guardedRemoteCall {
        logoutDeactivateNotifications(container)
    }.onFailure { error ->
        logRemoteFailure("notification logout cleanup", error)
    }

    guardedRemoteCall {
        logoutAuthRepository(container)
    }.onSuccess {
        navController.navigate(Screen.AuthDemo.route) {
            // An inclusive pop of the whole graph clears every earlier screen, so no signed-in
            // screen stays on the back stack.
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }.onFailure { e ->
        logRemoteFailure("logout", e)
        Toast.makeText(
            context,
            AppLanguageManager.tr(
                "تعذر تسجيل الخروج. حاول مجددًا.",
                "Impossible de se déconnecter. Réessayez."
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
