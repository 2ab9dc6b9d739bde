/*
 * Submits a review through the review repository and tells the user the outcome with a short toast
 * on success or a long one on failure.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager
import com.example.domain.model.Review

suspend fun recordReview(
    container: AppContainer,
    review: Review,
    context: Context
) {
    // The result of guardedRemoteCall is chained with onSuccess and then onFailure, so a failure
    // is logged before its toast appears.
    guardedRemoteCall { container.reviewRepository.submitReview(review) }
        .onSuccess {
            Toast.makeText(context, AppLanguageManager.tr("تمت مراجعة التسجيل بنجاح!", "La validation a été enregistrée."), Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            logRemoteFailure("recording review", error)
            Toast.makeText(context, AppLanguageManager.tr("تعذر حفظ المراجعة. حاول مجددًا.", "Impossible d’enregistrer la validation. Réessayez."), Toast.LENGTH_LONG).show()
        }
}
