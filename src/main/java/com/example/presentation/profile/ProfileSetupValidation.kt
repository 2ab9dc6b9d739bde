/*
 * Collects every failing profile field as a ProfileFieldIssue, and an empty set means the profile
 * is valid. The completeness check runs the same rules on a stored ContributorProfile, mapping a
 * missing birth year to an empty string and so to BIRTH_YEAR_REQUIRED.
 */
package com.example.presentation.profile

import com.example.domain.model.ContributorProfile

fun profileFieldIssues(
    fullName: String,
    phone: String,
    grownUpWilaya: String,
    currentWilaya: String,
    birthYearText: String,
    gender: String,
    currentYear: Int
): Set<ProfileFieldIssue> {
    val issues = mutableSetOf<ProfileFieldIssue>()
    if (fullName.isBlank()) issues += ProfileFieldIssue.FULL_NAME_REQUIRED
    else if (fullName.trim().length < 2) issues += ProfileFieldIssue.FULL_NAME_TOO_SHORT
    // Phone is optional: only a non-blank value is checked, after trimming.
    if (phone.isNotBlank() && !phonePattern.matches(phone.trim())) {
        issues += ProfileFieldIssue.PHONE_INVALID
    }
    if (grownUpWilaya.isBlank()) issues += ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED
    if (currentWilaya.isBlank()) issues += ProfileFieldIssue.CURRENT_WILAYA_REQUIRED
    val birthYear = birthYearText.toIntOrNull()
    when {
        birthYearText.isBlank() -> issues += ProfileFieldIssue.BIRTH_YEAR_REQUIRED
        birthYear == null -> issues += ProfileFieldIssue.BIRTH_YEAR_INVALID
        // Age is currentYear minus birth year: 17 fails, 18 and 100 pass, and a future year gives
        // a negative age and fails.
        currentYear - birthYear !in 18..100 -> issues += ProfileFieldIssue.BIRTH_YEAR_INVALID
    }
    if (gender.isBlank()) issues += ProfileFieldIssue.GENDER_REQUIRED
    return issues
}

fun isContributorProfileComplete(profile: ContributorProfile?, currentYear: Int): Boolean {
    if (profile == null) return false
    return profileFieldIssues(
        fullName = profile.fullName,
        phone = profile.phone,
        grownUpWilaya = profile.grownUpWilaya,
        currentWilaya = profile.currentWilaya,
        birthYearText = profile.birthYear?.toString().orEmpty(),
        gender = profile.gender,
        currentYear = currentYear,
    ).isEmpty()
}

/**
 * Optional leading plus, then 8 to 15 digits or spaces.
 */
private val phonePattern = Regex("^\\+?[0-9 ]{8,15}$")
