/*
 * Submits the sign-up or sign-in form through caller-supplied suspend callbacks, choosing between
 * them by the current step, and writes the outcome back into shared Compose state. On SIGN_UP, a
 * true result from onSignUp goes straight to onAuthenticated, while false clears the code field
 * and switches to SIGNUP_CODE with a notice. Any other step signs in and then authenticates.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState
import com.example.core.utils.AppLanguageManager

internal class AuthSignInAction(
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val validationAttempted: MutableState<Boolean>,
    private val onSignUp: suspend (String, String, String) -> Boolean,
    private val onAuthenticated: suspend () -> Unit,
    private val onSignIn: suspend (String, String) -> Unit,
    private val step: MutableState<AuthStep>,
    private val fullName: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val code: MutableState<String>
) {
    suspend fun execute() {
        isLoading.setIsLoading(true)
        clearMessages(error, notice, validationAttempted)
        runCatching {
            // Every step other than SIGN_UP, including the code steps, takes the sign-in branch.
            if (step.readStep() == AuthStep.SIGN_UP) {
                val signedIn = onSignUp(
                    fullName.readFullName().trim(),
                    email.readEmail().trim(),
                    password.readPassword()
                )
                // false means the account still has to be confirmed with an e-mailed code
                if (signedIn) {
                    onAuthenticated()
                } else {
                    // Cleared so that an earlier code is not shown on the confirmation step.
                    code.setCode("")
                    step.setStep(AuthStep.SIGNUP_CODE)
                    notice.setNotice(
                        AppLanguageManager.tr(
                            "أرسلنا رمزاً من 6 أرقام إلى بريدك الإلكتروني.",
                            "Un code à 6 chiffres a été envoyé à votre adresse e-mail."
                        )
                    )
                }
            } else {
                // The password is passed untrimmed, unlike the name and e-mail, and
                // onAuthenticated runs only if onSignIn returns without throwing.
                onSignIn(email.readEmail().trim(), password.readPassword())
                onAuthenticated()
            }
        }.onFailure { throwable -> showError(step, error, throwable) }
        isLoading.setIsLoading(false)
    }
}
