/*
 * Submits a gift request for the signed-in user through the reward repository and reports the
 * result with a toast whose Arabic or French text AppLanguageManager.tr selects. The call runs
 * inside guardedRemoteCall, and its result leads either to a message for approval or refusal, or
 * to a logged failure and an error message.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast

import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager

internal suspend fun announceGiftRequest(
    currentUserId: String?,
    container: AppContainer,
    itemId: String,
    phoneOrGameId: String,
    context: Context
) {
    // Without a user id the function returns before any request is made or any toast is shown.
    val uid = currentUserId ?: return
    guardedRemoteCall { container.rewardRepository.requestGift(uid, itemId, phoneOrGameId) }
        .onSuccess { approved ->
            Toast.makeText(
                context,
                if (approved) AppLanguageManager.tr("تم تقديم طلب الهدية بنجاح.", "La demande de cadeau a été envoyée.")
                else AppLanguageManager.tr("النقاط المتاحة غير كافية.", "Le solde de points est insuffisant."),
                Toast.LENGTH_SHORT
            ).show()
        }
        .onFailure { error ->
            logRemoteFailure("gift notification request", error)
            // The failure toast uses the long duration, while both success messages use the short
            // one.
            Toast.makeText(
                context,
                AppLanguageManager.tr(
                    "تعذر إرسال الطلب. حاول مجددًا.",
                    "Impossible d’envoyer la demande. Réessayez."
                ),
                Toast.LENGTH_LONG
            ).show()
        }
}
