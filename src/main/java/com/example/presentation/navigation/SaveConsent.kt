package com.example.presentation.navigation

import com.example.BuildConfig
import com.example.core.di.AppContainer
import com.example.domain.model.ConsentRecord

internal suspend fun saveConsent(container: AppContainer, userId: String, currentLang: String) {
    // The id comes from the user, so user "u42" always gets "consent-u42"; versions are fixed.
    val record = ConsentRecord(
        id = "consent-$userId",
        userId = userId,
        privacyPolicyVersion = CURRENT_CONSENT_VERSION,
        termsOfServiceVersion = "1.2",
        cookiesPolicyVersion = "1.5",
        acceptedAt = System.currentTimeMillis(),
        appVersion = BuildConfig.VERSION_NAME,
        language = currentLang
    )
    container.consentRepository.saveConsent(record)
}
