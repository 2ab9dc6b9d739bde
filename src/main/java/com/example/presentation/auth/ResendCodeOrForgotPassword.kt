/*
 * Requests a fresh code for the entered email. When the step is SIGNUP_CODE it calls
 * onResendSignupCode, and in every other step it calls onForgotPassword. A success shows a
 * translated notice, and a failure is passed to showError.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState
import com.example.core.utils.AppLanguageManager

internal suspend fun resendCodeOrForgotPassword(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    validationAttempted: MutableState<Boolean>,
    onResendSignupCode: suspend (String) -> Unit,
    onForgotPassword: suspend (String) -> Unit,
    step: MutableState<AuthStep>,
    email: MutableState<String>
) {
    setLoading(isLoading, true)
    clearMessages(
        error = error,
        notice = notice,
        validationAttempted = validationAttempted
    )

    // runCatching turns a throwing callback into onFailure instead of letting it escape, so the
    // setLoading call with false at the end runs after either outcome.
    runCatching {
        if (getStep(step) == AuthStep.SIGNUP_CODE) {
            onResendSignupCode(getEmail(email))
        } else {
            onForgotPassword(getEmail(email))
        }
    }.onSuccess {
        // The notice is only set when the chosen callback returns normally; error stays as
        // clearMessages left it.
        setNotice(
            notice = notice,
            value = AppLanguageManager.tr(
                ar = "تم إرسال رمز جديد.",
                fr = "Un nouveau code a été envoyé."
            )
        )
    }.onFailure { throwable ->
        showError(
            step = step,
            error = error,
            throwable = throwable
        )
    }

    setLoading(isLoading, false)
}
