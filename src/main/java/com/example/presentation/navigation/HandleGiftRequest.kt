/*
 * Sends a gift redemption request for the signed-in user through guardedRemoteCall and reports the
 * outcome with a toast. The Boolean returned by requestGiftRemotely selects between the
 * request-sent message and the insufficient-points message. A failure is logged and shown as a
 * longer toast.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import com.example.core.di.AppContainer

internal suspend fun handleGiftRequest(
    currentUserId: String?,
    container: AppContainer,
    itemId: String,
    phoneOrGameId: String,
    context: Context
) {
    // With no signed-in user the function returns silently, so nothing is sent and no toast
    // appears.
    val userId = currentUserId ?: return
    guardedRemoteCall {
        requestGiftRemotely(container, userId, itemId, phoneOrGameId)
    }
        .onSuccess { accepted ->
            Toast.makeText(
                context,
                if (accepted) com.example.core.utils.AppLanguageManager.tr("تم تقديم طلب التعبئة بنجاح! سيتم مراجعته يدويًا.", "La demande a été envoyée et sera examinée.") else com.example.core.utils.AppLanguageManager.tr("النقاط المتاحة غير كافية.", "Le solde de points est insuffisant."),
                Toast.LENGTH_SHORT
            ).show()
        }
        .onFailure {
            logRemoteFailure("gift request", it)
            Toast.makeText(
                context,
                com.example.core.utils.AppLanguageManager.tr("تعذر إرسال الطلب. حاول مجددًا.", "Impossible d’envoyer la demande. Réessayez."),
                Toast.LENGTH_LONG
            ).show()
        }
}
