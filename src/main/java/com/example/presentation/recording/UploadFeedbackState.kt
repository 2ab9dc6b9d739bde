/*
 * Upload feedback states: idle, uploading with a progress value, succeeded, or failed with a
 * message.
 */
package com.example.presentation.recording

internal sealed interface UploadFeedbackState {
    data object Idle : UploadFeedbackState
    data object Success : UploadFeedbackState
    data class Uploading(val progress: Int) : UploadFeedbackState

    data class Failure(val message: String) : UploadFeedbackState
}
