/*
 * Names the seven states a submission can take; the server's strings must uppercase to exactly
 * these names.
 */
package com.example.domain.model

/**
 * Lifecycle of a [RecordingSubmission]. The server stores each value as its lowercase name
 * ("uploading", "under_review", ...).
 */
enum class SubmissionStatus {
    UPLOADING,
    UNDER_REVIEW,
    NEEDS_ADMIN_REVIEW,
    ACCEPTED,
    REJECTED,
    CANCELLED,
    UPLOAD_FAILED,
}
