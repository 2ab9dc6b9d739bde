/*
 * Saves consent for the signed-in user in the current language, then moves onboarding on to
 * profile setup. Telemetry runs between the save and the navigation.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager

suspend fun saveConsentAndNavigate(
    currentUserId: String?,
    container: AppContainer,
    currentLang: String,
    navController: NavHostController,
    context: Context
) {
    // With no user id the function returns at once: nothing is saved, nothing is shown and there
    // is no navigation.
    val uid = currentUserId ?: return
    guardedRemoteCall {
        saveConsent(container, uid, currentLang)
    }
        .onSuccess {
            // Contributor journey telemetry. Best-effort; failure here must not block them.
            guardedRemoteCall { container.analyticsRepository.trackContributionStarted() }
                .onFailure { error -> logRemoteFailure("consent telemetry", error) }
            // Setting inclusive on popUpTo removes the consent screen from the back stack, so Back
            // from profile setup cannot return to it.
            navController.navigate(Screen.ProfileSetup.route) {
                popUpTo(Screen.OnboardingConsent.route) { inclusive = true }
            }
        }
        .onFailure { error ->
            logRemoteFailure("consent save", error)
            // When the save fails, the user stays on the consent screen and sees a long toast
            // asking them to retry.
            Toast.makeText(context, AppLanguageManager.tr("تعذر حفظ موافقتك. تحقق من الاتصال وحاول مجددًا.", "Impossible d’enregistrer votre consentement. Vérifiez la connexion et réessayez."), Toast.LENGTH_LONG).show()
        }
}
