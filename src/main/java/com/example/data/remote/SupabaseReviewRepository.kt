/*
 * Supplies a reviewer's queue and the list of disputed submissions as polled flows, and records
 * reviews. The queue makes two reads per poll: the ids this reviewer has already reviewed, then
 * all submissions in UNDER_REVIEW, and the first filters the second. submitReview bumps refresh so
 * the queue reloads at once, while the disputed list changes only through its own polling.
 */
package com.example.data.remote

import com.example.domain.model.RecordingSubmission
import com.example.domain.model.Review
import com.example.domain.model.SubmissionStatus
import com.example.domain.repository.ReviewRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reviews in `recording_reviews`, one row per reviewer and submission. The server turns a
 * submission's reviews into its status, so a reviewer's queue is every submission under review
 * that this reviewer has not reviewed yet.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SupabaseReviewRepository(private val client: SupabaseClient) : ReviewRepository {
    private val refresh = MutableStateFlow(0)

    // Keyed on the session too, so the queue follows the signed-in reviewer.
    override fun getPendingReviews(): Flow<List<RecordingSubmission>> =
        combine(refresh, client.auth.sessionStatus) { _, _ -> }.flatMapLatest {
            pollingFlow(emptyList()) {
                // When signed out, the queue is empty rather than an error.
                val reviewerId = client.auth.currentUserOrNull()?.id ?: return@pollingFlow emptyList()
                val reviewed = client.from("recording_reviews")
                    .select { filter { eq("reviewer_id", reviewerId) } }
                    .decodeList<ReviewDto>()
                    .mapTo(mutableSetOf()) { it.submissionId }
                // Example: three submissions under review, with one of them already in the
                // reviewer's set, leaves two, still oldest first.
                submissionsWithStatus(SubmissionStatus.UNDER_REVIEW).filterNot { it.id in reviewed }
            }
        }

    override suspend fun submitReview(review: Review) {
        // Throws IllegalStateException when signed out. The reviewer id always comes from the
        // session, never from the Review object.
        val reviewerId = client.auth.currentUserOrNull()?.id ?: error("Connexion requise")
        client.from("recording_reviews").insert(ReviewDto(review.submissionId, reviewerId, review.accepted))
        refresh.value++
    }

    override fun getDisputedSubmissions(): Flow<List<RecordingSubmission>> =
        pollingFlow(emptyList()) { submissionsWithStatus(SubmissionStatus.NEEDS_ADMIN_REVIEW) }

    /**
     * The status is sent as the lowercase enum name, and ordering by created_at ascending puts the
     * oldest submissions first.
     */
    private suspend fun submissionsWithStatus(status: SubmissionStatus): List<RecordingSubmission> =
        client.from("recording_submissions")
            .select {
                filter { eq("status", status.name.lowercase()) }
                order("created_at", Order.ASCENDING)
            }
            .decodeList<SubmissionDto>()
            .map(SubmissionDto::toDomain)
}

/**
 * Insert body: the review carries only the verdict, with no score or comment.
 */
@Serializable
internal data class ReviewDto(
    @SerialName("submission_id") val submissionId: String,
    @SerialName("reviewer_id") val reviewerId: String,
    @SerialName("accepted") val accepted: Boolean,
)
