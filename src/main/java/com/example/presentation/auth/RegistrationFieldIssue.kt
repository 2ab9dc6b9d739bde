/*
 * Names each validation problem the registration form can report per field.
 */
package com.example.presentation.auth

enum class RegistrationFieldIssue {
    FULL_NAME_REQUIRED,
    FULL_NAME_TOO_SHORT,
    EMAIL_REQUIRED,
    EMAIL_INVALID,
    PASSWORD_REQUIRED,
    PASSWORD_TOO_SHORT,
}
