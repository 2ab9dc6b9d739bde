package com.example.domain.repository

/**
 * Repository interface for contributor journey events.
 */
interface AnalyticsRepository {

    /**
     * Records that the signed-in user has started contributing (consent accepted).
     */
    suspend fun trackContributionStarted()
}
