package com.example.domain.repository

import com.example.domain.model.ContributorProfile

/**
 * Repository interface for the contributor's demographic profile.
 */
interface UserRepository {

    /**
     * The profile of [userId], or null when the user has no profile row yet.
     */
    suspend fun getProfile(userId: String): ContributorProfile?

    /**
     * Creates or updates the profile of [ContributorProfile.userId].
     */
    suspend fun saveProfile(profile: ContributorProfile)
}
