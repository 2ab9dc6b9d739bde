/*
 * Sends a recorded file, its optional filtered copy and their quality reports through the caller's
 * submit callback. It tracks the upload in a shared feedback state: Uploading with progress while
 * sending, then Success, Failure, or Idle on cancellation.
 */
package com.example.presentation.recording

import androidx.compose.runtime.MutableState
import com.example.core.audio.AudioQualityReport
import com.example.core.audio.RecordingState
import com.example.core.utils.AppLanguageManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun uploadRecording(
    onSubmitRecording: suspend (
        recordedFile: File,
        filteredFile: File?,
        qualityReport: AudioQualityReport,
        filteredQualityReport: AudioQualityReport?,
        onUploadProgress: (Int) -> Unit,
    ) -> Unit,
    recordingState: RecordingState,
    onUploadCompleted: () -> Unit,
    filteredRecordedFile: MutableState<File?>,
    filteredQualityReport: MutableState<AudioQualityReport?>,
    uploadFeedback: MutableState<UploadFeedbackState>,
) {
    try {
        // If recordingState is not Recorded, this cast throws and the catch below reports a Failure.
        val recordedFile = (recordingState as RecordingState.Recorded).file
        val filteredFile = readFilteredRecordedFile(filteredRecordedFile)
        val qualityReport = recordingState.qualityReport
        val filteredReport = readFilteredQualityReport(filteredQualityReport)
        // Each progress report from the submitter goes through uploadProgress, which replaces the
        // feedback with an Uploading state.
        onSubmitRecording(
            recordedFile,
            filteredFile,
            qualityReport,
            filteredReport,
        ) { progress ->
            uploadProgress(uploadFeedback, progress)
        }
        writeUploadFeedback(uploadFeedback, UploadFeedbackState.Success)
        // Success stays visible for 1.5 s before onUploadCompleted runs. A cancellation during
        // this wait still reaches the catch below.
        delay(1500)
        onUploadCompleted()
    } catch (e: CancellationException) {
        // Cancellation resets feedback to Idle rather than Failure. It is rethrown so the
        // coroutine still ends as cancelled.
        writeUploadFeedback(uploadFeedback, UploadFeedbackState.Idle)
        throw e
    } catch (e: Throwable) {
        // Any other error, including one thrown by onSubmitRecording or onUploadCompleted, becomes
        // a Failure. It uses the exception's message, or a localized default when that message is
        // null.
        writeUploadFeedback(
            uploadFeedback,
            UploadFeedbackState.Failure(
                e.message ?: AppLanguageManager.tr(
                    "تعذر رفع التسجيل. حاول مرة أخرى.",
                    "Impossible d’envoyer l’enregistrement. Réessayez.",
                ),
            ),
        )
    }
}

// Progress never moves backwards; reported values are clamped to 0..100.
private fun uploadProgress(state: MutableState<UploadFeedbackState>, progress: Int) {
    val current = readUploadFeedback(state) as? UploadFeedbackState.Uploading
    // From Uploading(40), a report of 30 gives max(40, 30) = 40, and a report of 150 is clamped to
    // 100. From any non-Uploading state the floor is 0.
    val next = kotlin.math.max(current?.progress ?: 0, progress.coerceIn(0, 100))
    writeUploadFeedback(state, UploadFeedbackState.Uploading(next))
}
