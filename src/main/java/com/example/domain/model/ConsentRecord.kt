package com.example.domain.model

/**
 * One accepted consent: the versions of the three legal texts the user agreed to, when
 * ([acceptedAt], epoch millis), from which app version and in which language.
 */
data class ConsentRecord(
    val id: String,
    val userId: String,
    val privacyPolicyVersion: String,
    val termsOfServiceVersion: String,
    val cookiesPolicyVersion: String,
    val acceptedAt: Long,
    val appVersion: String,
    val language: String,
)
