/*
 * Unit tests of the profile form rules. profileFieldIssues returns the set of issues for the raw
 * text fields measured against a given current year. isContributorProfileComplete accepts a stored
 * profile only when no issue remains. The year is fixed at 2025 so the age bounds do not drift.
 */
package com.example.profile

import com.example.domain.model.ContributorProfile
import com.example.presentation.profile.ProfileFieldIssue
import com.example.presentation.profile.isContributorProfileComplete
import com.example.presentation.profile.profileFieldIssues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileSetupValidationTest {
    /**
     * The defaults form a valid profile, and the same wilaya is passed for both wilaya parameters,
     * so clearing it raises both wilaya issues at once.
     */
    private fun issues(name: String = "Amina", phone: String = "", year: String = "1990", gender: String = "أنثى (Femme)", wilaya: String = "16 - Alger (الجزائر)") =
        profileFieldIssues(name, phone, wilaya, wilaya, year, gender, 2025)

    @Test
    fun agesFrom18To100Pass() {
        // Age is the current year minus the birth year, with both bounds inclusive; a non-numeric
        // year gives the invalid issue, not the required one.
        assertEquals(setOf(ProfileFieldIssue.BIRTH_YEAR_INVALID), issues(year = "2008")) // 17
        assertEquals(emptySet<ProfileFieldIssue>(), issues(year = "2007")) // 18
        assertEquals(emptySet<ProfileFieldIssue>(), issues(year = "1925")) // 100
        assertEquals(setOf(ProfileFieldIssue.BIRTH_YEAR_INVALID), issues(year = "1924")) // 101
        assertEquals(setOf(ProfileFieldIssue.BIRTH_YEAR_INVALID), issues(year = "19x0"))
    }

    @Test
    fun phoneIsOptionalButMustMatchWhenGiven() {
        // Blank input counts as no phone, and surrounding spaces are trimmed; inner spaces pass,
        // but a hyphen, too few or too many digits or a doubled plus do not.
        assertTrue(issues(phone = "  ").isEmpty())
        assertTrue(issues(phone = "+213 555 123 456").isEmpty())
        assertTrue(issues(phone = " 0555123456 ").isEmpty())
        listOf("0555-123456", "1234567", "+2135551234567890", "++213555123").forEach {
            // The input is the assertion message, so a failure names the rejected number.
            assertEquals(it, setOf(ProfileFieldIssue.PHONE_INVALID), issues(phone = it))
        }
    }

    @Test
    fun requiredFieldsAreReportedEach() {
        // An all-blank form reports each required field once and none of the format issues.
        assertEquals(
            setOf(
                ProfileFieldIssue.FULL_NAME_REQUIRED, ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED,
                ProfileFieldIssue.CURRENT_WILAYA_REQUIRED, ProfileFieldIssue.BIRTH_YEAR_REQUIRED,
                ProfileFieldIssue.GENDER_REQUIRED,
            ),
            issues(name = " ", year = "", gender = "", wilaya = ""),
        )
        // The name is trimmed before the length check, so one letter between spaces is too short
        // rather than missing.
        assertEquals(setOf(ProfileFieldIssue.FULL_NAME_TOO_SHORT), issues(name = " A "))
    }

    @Test
    fun profileIsCompleteOnlyWithoutIssues() {
        val profile = ContributorProfile(
            userId = "u1", fullName = "Amina", grownUpWilaya = "16 - Alger (الجزائر)",
            currentWilaya = "31 - Oran (وهران)", gender = "أنثى (Femme)", birthYear = 1990,
        )
        assertTrue(isContributorProfileComplete(profile, 2025))
        // A null profile, a missing birth year or an invalid phone each make the profile
        // incomplete.
        assertFalse(isContributorProfileComplete(null, 2025))
        assertFalse(isContributorProfileComplete(profile.copy(birthYear = null), 2025))
        assertFalse(isContributorProfileComplete(profile.copy(phone = "12"), 2025))
    }
}
