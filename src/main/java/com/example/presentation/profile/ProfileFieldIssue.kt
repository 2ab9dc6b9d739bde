/*
 * Lists each distinct reason a profile setup field can fail validation.
 */
package com.example.presentation.profile

enum class ProfileFieldIssue {
    FULL_NAME_REQUIRED,
    FULL_NAME_TOO_SHORT,
    PHONE_INVALID,
    GROWN_UP_WILAYA_REQUIRED,
    CURRENT_WILAYA_REQUIRED,
    BIRTH_YEAR_REQUIRED,
    BIRTH_YEAR_INVALID,
    GENDER_REQUIRED
}
