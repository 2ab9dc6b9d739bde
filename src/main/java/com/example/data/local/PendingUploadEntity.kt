package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A submission whose upload has not finished yet, kept until the retry succeeds. The audio paths
 * point into the app's pending_recordings directory.
 */
@Entity(tableName = "pending_uploads")
data class PendingUploadEntity(
    @PrimaryKey val id: String,
    val taskId: String,
    val contributorId: String,
    val rawAudioFilePath: String,
    val processedAudioFilePath: String?,
    val durationSec: Int,
    val durationMs: Int,
    val processedDurationMs: Int?,
    val snrDb: Double?,
    val clippingPercentage: Double?,
    val silencePercentage: Double?,
    val leadingSilenceMs: Int?,
    val trailingSilenceMs: Int?,
    val meanVolumeDbfs: Double?,
    val automaticQualityPassed: Boolean?,
    val createdAt: Long,
)
