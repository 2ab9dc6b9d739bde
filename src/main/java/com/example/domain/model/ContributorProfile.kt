package com.example.domain.model

/**
 * A contributor's demographic profile, one `profiles` row keyed by the auth user id. Gender and
 * French-use frequency are stored as the bilingual option strings of the setup form
 * ("ذكر (Homme)", "أحياناً (Parfois)"), wilayas as "NN - French (Arabic)" entries.
 */
data class ContributorProfile(
    val userId: String = "",
    val fullName: String = "",
    val phone: String = "",
    val address: String = "",
    val grownUpWilaya: String = "",
    val currentWilaya: String = "",
    val gender: String = "",
    // "18-24" .. "55+", derived from birthYear when the profile is saved.
    val ageRange: String = "",
    val birthYear: Int? = null,
    val primaryLanguage: String = "",
    val frenchUseFrequency: String = "",
    val accentDescription: String = "",
    val preferredGiftType: String = "",
    // "", "below_lycee", "lycee" or "university".
    val educationLevel: String = "",
    val lyceeName: String = "",
    val universityName: String = "",
    val qualityTier: String = "HIGH_QUALITY_USERS",
    // Set by reviews on the server; null until the contributor has one.
    val qualityScore: Double? = null,
)
