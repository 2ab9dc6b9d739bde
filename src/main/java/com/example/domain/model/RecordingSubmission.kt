package com.example.domain.model

/**
 * An audio recording submitted for a Task, with its audio properties and quality metrics.
 */
data class RecordingSubmission(
    val id: String,
    val taskId: String,
    val contributorId: String,
    val audioFilePath: String,
    val processedAudioFilePath: String? = null, // Path to processed audio
    val durationSec: Int,                    // duration in seconds
    val durationMs: Int = durationSec * 1000, // duration in milliseconds
    val processedDurationMs: Int? = null,    // duration of processed audio
    val isFiltered: Boolean = false,         // flag indicating if filtering was applied
    val audioFormat: String = "wav",
    val sampleRateHz: Int = 16000,           // sample rate
    val channelCount: Int = 1,               // mono default
    val bitDepth: Int = 16,
    val snrDb: Double? = null,               // Signal-to-Noise Ratio
    val clippingPercentage: Double? = null,  // % of clipped frames
    val silencePercentage: Double? = null,   // % of silence
    val leadingSilenceMs: Int? = null,
    val trailingSilenceMs: Int? = null,
    val meanVolumeDbfs: Double? = null,
    val automaticQualityPassed: Boolean? = null,
    val status: SubmissionStatus = SubmissionStatus.UNDER_REVIEW,
    val qualityScore: Double? = null,
    val rejectionReason: String? = null,
    val pointsEarned: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt
)
