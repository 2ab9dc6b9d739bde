/*
 * Gives the auth screen plain getters and setters over its MutableState holders, plus two helpers
 * for messages. clearMessages resets both texts and the validation flag before a new attempt.
 * showError turns any failure into one translated line, checking the exception type first, then
 * its lowercased text, then the current step. Both write only the states passed in, so the caller
 * owns them.
 */
package com.example.presentation.auth

import androidx.compose.runtime.MutableState
import com.example.core.utils.AppLanguageManager
import java.io.IOException

// Plain-function accessors of the auth screen state (see AuthStateExtensions.kt).

internal fun setLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

internal fun getEmail(email: MutableState<String>): String = email.value

internal fun getCode(code: MutableState<String>): String = code.value

internal fun getPassword(password: MutableState<String>): String = password.value

internal fun setPassword(password: MutableState<String>, value: String) { password.value = value }

internal fun setConfirmationPassword(confirmationPassword: MutableState<String>, value: String) {
    confirmationPassword.value = value
}

internal fun getStep(step: MutableState<AuthStep>): AuthStep = step.value

internal fun setStep(step: MutableState<AuthStep>, value: AuthStep) { step.value = value }

internal fun setNotice(notice: MutableState<String?>, value: String) { notice.value = value }

/** Clears both messages and hides the field checks until the next failed submit. */
internal fun clearMessages(
    error: MutableState<String?>,
    notice: MutableState<String?>,
    validationAttempted: MutableState<Boolean>
) {
    error.value = null
    notice.value = null
    validationAttempted.value = false
}

/**
 * Shows a translated message chosen from the failure and the current step; the raw exception text
 * is never shown.
 */
internal fun showError(step: MutableState<AuthStep>, error: MutableState<String?>, throwable: Throwable) {
    // A null message becomes empty, so only the type and step branches can match. Lowercasing
    // first means "Rate_Limit" still hits "rate_limit". Everything from the first "url:" on is
    // dropped, so words in a trailing address cannot match: "bad request url: /already" keeps only
    // "bad request ".
    val message = throwable.message.orEmpty().lowercase().substringBefore("url:")
    val current = step.value
    error.value = when {
        throwable is IOException -> AppLanguageManager.tr(
            "تعذر الاتصال بالخادم. تحقق من اتصالك بالإنترنت.",
            "Connexion au serveur impossible. Vérifiez votre connexion Internet."
        )
        "rate_limit" in message -> AppLanguageManager.tr(
            "طلبات كثيرة. انتظر قليلًا ثم حاول مجددًا.",
            "Trop de demandes. Patientez un peu puis réessayez."
        )
        "weak_password" in message -> AppLanguageManager.tr(
            "كلمة المرور ضعيفة. استعمل 8 أحرف على الأقل.",
            "Mot de passe trop faible. Utilisez au moins 8 caractères."
        )
        "already" in message || "exists" in message -> AppLanguageManager.tr(
            "هذا البريد الإلكتروني مسجل مسبقًا.",
            "Cette adresse e-mail est déjà enregistrée."
        )
        // Branches run in order, so at a code step a network failure, rate limit, weak password or
        // existing-account match still wins, and any other error is reported as a wrong or expired
        // code.
        current == AuthStep.SIGNUP_CODE || current == AuthStep.RECOVERY_CODE -> AppLanguageManager.tr(
            "الرمز غير صحيح أو منتهي الصلاحية.",
            "Code invalide ou expiré."
        )
        // "invalid" is checked only at sign-in; at other steps it falls through to the generic
        // message.
        current == AuthStep.SIGN_IN && "invalid" in message -> AppLanguageManager.tr(
            "البريد الإلكتروني أو كلمة المرور غير صحيحة.",
            "Adresse e-mail ou mot de passe incorrect."
        )
        else -> AppLanguageManager.tr("حدث خطأ. حاول مجددًا.", "Une erreur est survenue. Réessayez.")
    }
}
