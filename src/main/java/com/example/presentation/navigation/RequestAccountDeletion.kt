/*
 * Requests account deletion through the auth repository and reports the outcome to the user with a
 * long Toast.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast

import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager

internal suspend fun requestAccountDeletion(container: AppContainer, context: Context) {
    runCatching { container.authRepository.requestAccountDeletion() }
        .onSuccess {
            Toast.makeText(
                context,
                AppLanguageManager.tr(
                    "تم تجميد نشاط الحساب وفتح تذكرة للمراجعة. يمكنك متابعة الرد من الدعم.",
                    "L’activité du compte est gelée et un ticket a été ouvert. Suivez la réponse dans Assistance."
                ),
                Toast.LENGTH_LONG
            ).show()
        }
        .onFailure { exception ->
            Toast.makeText(
                context,
                exception.message ?: AppLanguageManager.tr("تعذر إرسال الطلب.", "Impossible d’envoyer la demande."),
                Toast.LENGTH_LONG
            ).show()
        }
}
