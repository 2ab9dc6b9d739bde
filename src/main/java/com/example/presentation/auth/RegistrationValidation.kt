/*
 * Checks registration input and returns a set of issues, where an empty set means every field
 * passed. The full check reuses the email check, which can also be called on its own.
 */
package com.example.presentation.auth

private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

fun registrationFieldIssues(
    fullName: String,
    email: String,
    password: String,
): Set<RegistrationFieldIssue> = buildSet {
    when {
        fullName.isBlank() -> add(RegistrationFieldIssue.FULL_NAME_REQUIRED)
        // Blank takes precedence, so each field adds at most one issue. For example, " A " trims
        // to length 1 and gives FULL_NAME_TOO_SHORT.
        fullName.trim().length < 2 -> add(RegistrationFieldIssue.FULL_NAME_TOO_SHORT)
    }
    addAll(emailFieldIssues(email))
    when {
        password.isBlank() -> add(RegistrationFieldIssue.PASSWORD_REQUIRED)
        // The length is not trimmed, so spaces count here.
        password.length < 8 -> add(RegistrationFieldIssue.PASSWORD_TOO_SHORT)
    }
}

fun emailFieldIssues(email: String): Set<RegistrationFieldIssue> = when {
    email.isBlank() -> setOf(RegistrationFieldIssue.EMAIL_REQUIRED)
    // Leading and trailing spaces are ignored when matching.
    !emailPattern.matches(email.trim()) -> setOf(RegistrationFieldIssue.EMAIL_INVALID)
    else -> emptySet()
}
