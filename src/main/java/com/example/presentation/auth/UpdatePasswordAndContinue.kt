/*
 * Submits the new password and then calls onAuthenticated, wrapping the call in the same loading
 * and message handling used by the other auth actions.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState

internal suspend fun updatePasswordAndContinue(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    validationAttempted: MutableState<Boolean>,
    onUpdatePassword: suspend (String) -> Unit,
    onAuthenticated: suspend () -> Unit,
    password: MutableState<String>,
    step: MutableState<AuthStep>
) {
    setLoading(isLoading, true)
    clearMessages(
        error = error,
        notice = notice,
        validationAttempted = validationAttempted
    )

    // Both calls share one runCatching block, so onAuthenticated runs only if onUpdatePassword
    // returns without throwing.
    runCatching {
        onUpdatePassword(getPassword(password))
        onAuthenticated()
    }.onFailure { throwable ->
        showError(
            step = step,
            error = error,
            throwable = throwable
        )
    }

    // This line is reached on failure too, because runCatching does not rethrow.
    setLoading(isLoading, false)
}
