/*
 * Saves a contributor profile and, on success, bumps a shared refresh counter and then navigates
 * according to the screen the user came from.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.domain.model.ContributorProfile

suspend fun saveProfileAndNavigate(
    navController: NavHostController,
    container: AppContainer,
    newProfile: ContributorProfile,
    context: Context,
    profileRefreshKey: MutableIntState
) {
    // This is read before the save, while the back stack still reflects the caller, and is true
    // only when the entry below is the Profile route.
    val fromProfile = navController.previousBackStackEntry?.destination?.route == Screen.Profile.route
    // Plain runCatching catches every exception from saveProfile, including coroutine
    // cancellation.
    runCatching { container.userRepository.saveProfile(newProfile) }
        .onSuccess {
            // Changing this MutableIntState changes the value that readers of the key observe.
            profileRefreshKey.intValue++
            Toast.makeText(context, "تم حفظ بيانات الملف الشخصي بنجاح!", Toast.LENGTH_SHORT).show()
            if (fromProfile) {
                navController.popBackStack()
            } else {
                // This is the onboarding path: it goes Home and removes ProfileSetup, so Back
                // cannot reopen the form.
                navController.navigate(Screen.Home.route) { popUpTo(Screen.ProfileSetup.route) { inclusive = true } }
            }
        }
        .onFailure { error ->
            Toast.makeText(context, error.message ?: "تعذر حفظ الملف الشخصي.", Toast.LENGTH_LONG).show()
        }
}
