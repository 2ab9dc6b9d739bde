package com.example.domain.model

/**
 * A reviewer's decision on one [RecordingSubmission]. The server combines the reviews of a
 * submission into its final status.
 */
data class Review(
    val submissionId: String,
    val accepted: Boolean,
)
