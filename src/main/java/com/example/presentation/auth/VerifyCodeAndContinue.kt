/*
 * Verifies the emailed code in one of two ways, depending on the step. In SIGNUP_CODE it verifies
 * the signup code and then calls onAuthenticated. In any other step it verifies a recovery code
 * and moves the flow to NEW_PASSWORD. Errors from any callback go to showError.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState

internal suspend fun verifyCodeAndContinue(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    validationAttempted: MutableState<Boolean>,
    onVerifySignupCode: suspend (String, String) -> Unit,
    onAuthenticated: suspend () -> Unit,
    onVerifyRecoveryCode: suspend (String, String) -> Unit,
    step: MutableState<AuthStep>,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    confirmationPassword: MutableState<String>
) {
    setLoading(isLoading, true)
    clearMessages(
        error = error,
        notice = notice,
        validationAttempted = validationAttempted
    )

    // onAuthenticated is called only after onVerifySignupCode returns normally.
    runCatching {
        if (getStep(step) == AuthStep.SIGNUP_CODE) {
            onVerifySignupCode(getEmail(email), getCode(code))
            onAuthenticated()
        } else {
            onVerifyRecoveryCode(getEmail(email), getCode(code))
            // The password fields are emptied before switching to NEW_PASSWORD. If
            // onVerifyRecoveryCode throws, these steps are skipped, so the step and the fields
            // keep their values.
            setPassword(password = password, value = "")
            setConfirmationPassword(
                confirmationPassword = confirmationPassword,
                value = ""
            )
            setStep(step = step, value = AuthStep.NEW_PASSWORD)
        }
    }.onFailure { throwable ->
        showError(
            step = step,
            error = error,
            throwable = throwable
        )
    }

    setLoading(isLoading, false)
}
