package com.example.domain.model

/**
 * The signed-in account: the auth user's id, with the name, phone, role and freeze flag of its
 * profile row.
 */
data class User(
    val id: String,
    val fullName: String = "",
    val phone: String = "",
    val role: Role = Role.CONTRIBUTOR,
    val activityFrozen: Boolean = false, // set once the account deletion is requested
)
