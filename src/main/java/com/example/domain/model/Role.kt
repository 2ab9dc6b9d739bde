/*
 * Lists the two roles an account can have in the app.
 */
package com.example.domain.model

/**
 * The account's role, read from the `role` column of the user's profile row. Anything the app
 * does not know counts as [CONTRIBUTOR].
 */
enum class Role {
    CONTRIBUTOR,
    REVIEWER,
}
