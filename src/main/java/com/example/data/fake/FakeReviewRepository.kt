/*
 * Holds two in-memory review queues as state flows, one of pending submissions and one of disputed
 * submissions. Both are exposed read-only. submitReview removes the reviewed submission from the
 * pending queue, and collectors of getPendingReviews then receive the shorter list. Nothing here
 * changes the disputed queue.
 */
package com.example.data.fake

import com.example.domain.model.RecordingSubmission
import com.example.domain.model.Review
import com.example.domain.model.SubmissionStatus
import com.example.domain.repository.ReviewRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class FakeReviewRepository : ReviewRepository {
    /**
     * These entries are separate objects from the recording repository's list, even where the ids
     * match. Removing sub-2 here leaves the entry in that list untouched.
     */
    private val pendingState = MutableStateFlow(
        listOf(
            RecordingSubmission(
                id = "sub-2",
                taskId = "task-scripted-2",
                contributorId = "user-contributor-1",
                audioFilePath = "/demo/audio_2.wav",
                durationSec = 6,
                status = SubmissionStatus.UNDER_REVIEW
            ),
            RecordingSubmission(
                id = "sub-4",
                taskId = "task-spontaneous-2",
                contributorId = "user-contributor-2",
                audioFilePath = "/demo/audio_4.wav",
                durationSec = 35,
                status = SubmissionStatus.UNDER_REVIEW
            )
        )
    )

    /**
     * asStateFlow hands out a read-only view, so only submitReview can change what collectors see.
     */
    override fun getPendingReviews(): Flow<List<RecordingSubmission>> = pendingState.asStateFlow()

    /**
     * Only review.submissionId is used. If the id is not queued, the filtered list equals the old
     * one, and StateFlow emits nothing because it skips equal values.
     */
    override suspend fun submitReview(review: Review) {
        pendingState.value = pendingState.value.filterNot { it.id == review.submissionId }
    }

    private val disputedState = MutableStateFlow(
        listOf(
            RecordingSubmission(
                id = "sub-disputed-1",
                taskId = "task-scripted-5",
                contributorId = "user-contributor-3",
                audioFilePath = "/demo/audio_disputed.wav",
                durationSec = 12,
                status = SubmissionStatus.NEEDS_ADMIN_REVIEW,
                rejectionReason = "Désaccord entre réviseurs concernant l’accent."
            )
        )
    )

    /**
     * The disputed queue always emits the single seeded NEEDS_ADMIN_REVIEW entry.
     */
    override fun getDisputedSubmissions(): Flow<List<RecordingSubmission>> = disputedState.asStateFlow()
}
