package com.example.domain.repository

import com.example.domain.model.RecordingSubmission
import com.example.domain.model.Review
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for reviewers.
 */
interface ReviewRepository {

    /**
     * Returns a reactive stream of the submissions waiting for the current reviewer's decision.
     */
    fun getPendingReviews(): Flow<List<RecordingSubmission>>

    /**
     * Records the current reviewer's decision.
     */
    suspend fun submitReview(review: Review)

    /**
     * Returns a reactive stream of the submissions whose reviewers disagreed.
     */
    fun getDisputedSubmissions(): Flow<List<RecordingSubmission>>
}
