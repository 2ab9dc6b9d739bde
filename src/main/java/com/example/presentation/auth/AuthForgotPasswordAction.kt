/*
 * Requests a password-recovery code for the e-mail held in caller-owned Compose state, then moves
 * the screen to the recovery-code step with a notice, or reports the failure through showError.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState
import com.example.core.utils.AppLanguageManager

internal class AuthForgotPasswordAction(
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val validationAttempted: MutableState<Boolean>,
    private val onForgotPassword: suspend (String) -> Unit,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val step: MutableState<AuthStep>
) {
    suspend fun execute() {
        isLoading.setIsLoading(true)
        clearMessages(error, notice, validationAttempted)
        runCatching {
            // Only the trimmed address is sent, and the stored field keeps what the user typed.
            onForgotPassword(email.readEmail().trim())
        }.onSuccess {
            code.setCode("")
            step.setStep(AuthStep.RECOVERY_CODE)
            notice.setNotice(
                AppLanguageManager.tr(
                    "أرسلنا رمز الاسترجاع إلى بريدك الإلكتروني.",
                    "Le code de récupération a été envoyé à votre adresse e-mail."
                )
            )
        }.onFailure { throwable -> showError(step, error, throwable) }
        // Runs after both outcomes, because runCatching stops a thrown error from skipping this
        // reset.
        isLoading.setIsLoading(false)
    }
}
