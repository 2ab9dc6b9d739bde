/*
 * Starts the Google sign-in callback while the loading flag is set, records in googleFlowStarted
 * that the flow was launched, and routes any thrown error through showError with the current step.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState

internal class AuthGoogleSignInAction(
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val validationAttempted: MutableState<Boolean>,
    private val onGoogleSignIn: suspend () -> Unit,
    private val googleFlowStarted: MutableState<Boolean>,
    private val step: MutableState<AuthStep>
) {
    suspend fun execute() {
        isLoading.setIsLoading(true)
        clearMessages(error, notice, validationAttempted)
        runCatching {
            onGoogleSignIn()
        }.onSuccess {
            googleFlowStarted.setGoogleFlowStarted(true)
        }.onFailure { throwable -> showError(step, error, throwable) }
        // Reached on success and on failure alike, because runCatching absorbs the exception.
        isLoading.setIsLoading(false)
    }
}
