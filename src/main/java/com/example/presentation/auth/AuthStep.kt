/*
 * showError compares SIGN_IN, SIGNUP_CODE and RECOVERY_CODE directly to pick its message.
 */
package com.example.presentation.auth

/**
 * The auth screen's steps: the two forms, the code steps of sign-up and recovery, and the new
 * password that ends a recovery.
 */
enum class AuthStep {
    SIGN_IN,
    SIGN_UP,
    SIGNUP_CODE,
    FORGOT_PASSWORD,
    RECOVERY_CODE,
    NEW_PASSWORD,
}
