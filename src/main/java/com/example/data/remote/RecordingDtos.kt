package com.example.data.remote

import com.example.domain.model.RecordingSubmission
import com.example.domain.model.SubmissionStatus
import java.time.OffsetDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A row of recording_submissions as read back from the server. */
@Serializable
data class SubmissionDto(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("contributor_id") val contributorId: String,
    @SerialName("audio_path") val audioPath: String,
    @SerialName("processed_audio_path") val processedAudioPath: String? = null,
    @SerialName("duration_sec") val durationSec: Int,
    @SerialName("duration_ms") val durationMs: Int? = null,
    @SerialName("processed_duration_ms") val processedDurationMs: Int? = null,
    @SerialName("audio_format") val audioFormat: String? = null,
    @SerialName("sample_rate_hz") val sampleRateHz: Int? = null,
    @SerialName("channel_count") val channelCount: Int? = null,
    @SerialName("bit_depth") val bitDepth: Int? = null,
    @SerialName("snr_db") val snrDb: Double? = null,
    @SerialName("clipping_percentage") val clippingPercentage: Double? = null,
    @SerialName("silence_percentage") val silencePercentage: Double? = null,
    @SerialName("leading_silence_ms") val leadingSilenceMs: Int? = null,
    @SerialName("trailing_silence_ms") val trailingSilenceMs: Int? = null,
    @SerialName("mean_volume_dbfs") val meanVolumeDbfs: Double? = null,
    @SerialName("automatic_quality_passed") val automaticQualityPassed: Boolean? = null,
    val status: String,
    @SerialName("quality_score") val qualityScore: Double? = null,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
    @SerialName("points_earned") val pointsEarned: Int? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /**
     * The status string is the enum's lowercase name; an unknown one reads as UNDER_REVIEW.
     * Timestamps are ISO-8601 timestamptz values.
     */
    fun toDomain(): RecordingSubmission {
        // OffsetDateTime.parse throws DateTimeParseException on a string without an offset or in
        // another format, so one malformed created_at fails the whole mapping rather than one
        // field. The parsed value is reused below as the fallback for updatedAt.
        val created = OffsetDateTime.parse(createdAt).toInstant().toEpochMilli()
        // Fallbacks for absent columns: durationMs comes from whole seconds (durationSec 12 with
        // no duration_ms gives 12000), the format fields fall back to wav, 16000, 1 and 16, and
        // pointsEarned to 0. isFiltered is true exactly when a processed path exists. The status
        // match lowercases only the enum name, so the incoming string must already be lowercase:
        // "needs_admin_review" maps to NEEDS_ADMIN_REVIEW, but "NEEDS_ADMIN_REVIEW" falls back to
        // UNDER_REVIEW.
        return RecordingSubmission(
            id = id,
            taskId = taskId,
            contributorId = contributorId,
            audioFilePath = audioPath,
            processedAudioFilePath = processedAudioPath,
            durationSec = durationSec,
            durationMs = durationMs ?: durationSec * 1000,
            processedDurationMs = processedDurationMs,
            isFiltered = processedAudioPath != null,
            audioFormat = audioFormat ?: "wav",
            sampleRateHz = sampleRateHz ?: 16000,
            channelCount = channelCount ?: 1,
            bitDepth = bitDepth ?: 16,
            snrDb = snrDb,
            clippingPercentage = clippingPercentage,
            silencePercentage = silencePercentage,
            leadingSilenceMs = leadingSilenceMs,
            trailingSilenceMs = trailingSilenceMs,
            meanVolumeDbfs = meanVolumeDbfs,
            automaticQualityPassed = automaticQualityPassed,
            status = SubmissionStatus.entries.firstOrNull { it.name.lowercase() == status }
                ?: SubmissionStatus.UNDER_REVIEW,
            qualityScore = qualityScore,
            rejectionReason = rejectionReason,
            pointsEarned = pointsEarned ?: 0,
            createdAt = created,
            updatedAt = updatedAt?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() } ?: created,
        )
    }
}

/** A new recording_submissions row. No defaults: the client does not encode default values. */
@Serializable
data class SubmissionInsertDto(
    val id: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("contributor_id") val contributorId: String,
    @SerialName("audio_path") val audioPath: String,
    @SerialName("processed_audio_path") val processedAudioPath: String?,
    @SerialName("duration_sec") val durationSec: Int,
    @SerialName("duration_ms") val durationMs: Int,
    @SerialName("processed_duration_ms") val processedDurationMs: Int?,
    @SerialName("processed_audio_available") val processedAudioAvailable: Boolean,
    @SerialName("audio_format") val audioFormat: String,
    @SerialName("sample_rate_hz") val sampleRateHz: Int,
    @SerialName("channel_count") val channelCount: Int,
    @SerialName("bit_depth") val bitDepth: Int,
    @SerialName("snr_db") val snrDb: Double?,
    @SerialName("clipping_percentage") val clippingPercentage: Double?,
    @SerialName("silence_percentage") val silencePercentage: Double?,
    @SerialName("leading_silence_ms") val leadingSilenceMs: Int?,
    @SerialName("trailing_silence_ms") val trailingSilenceMs: Int?,
    @SerialName("mean_volume_dbfs") val meanVolumeDbfs: Double?,
    @SerialName("automatic_quality_passed") val automaticQualityPassed: Boolean?,
    @SerialName("audio_sha256") val audioSha256: String,
    val metadata: JsonObject,
    val status: String,
)

/**
 * Body for an update that touches only the status column; having a single field keeps every other
 * column out of the request.
 */
@Serializable
data class SubmissionStatusUpdateDto(
    @SerialName("status") val status: String,
)
