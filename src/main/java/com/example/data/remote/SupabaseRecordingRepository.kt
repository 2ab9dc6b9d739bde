/*
 * Uploads recorded audio submissions to a Supabase backend and keeps a local retry queue for them.
 * addSubmission copies the audio into app storage and writes a pending row first. Then, holding a
 * mutex it shares with retryPendingUploads, it runs uploadSubmission. That method checks the
 * server row's status, inserts a row with metadata, uploads one or two WAV files to storage and
 * marks the row under review. A success, or an already-pending error from the server, clears the
 * queue row and copied files through completePending; any other failure leaves them for
 * retryPendingUploads.
 */
package com.example.data.remote

import android.content.Context
import com.example.data.local.AppDatabase
import com.example.data.local.PendingUploadDao
import com.example.data.local.PendingUploadEntity
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.SubmissionStatus
import com.example.domain.repository.RecordingRepository
import com.example.domain.repository.TelemetryRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseRecordingRepository(
    private val client: SupabaseClient,
    private val telemetryRepository: TelemetryRepository,
    context: Context,
) : RecordingRepository {
    /**
     * The DAO comes from the AppDatabase singleton; the context is used only here and on the next
     * line and is not kept as a field.
     */
    private val pendingUploadDao = AppDatabase.getInstance(context).pendingUploadDao()
    /**
     * Queued audio copies live here as "<id>.raw.wav" and "<id>.processed.wav", and
     * completePending deletes files by these same names, so naming in persistAudioForRetry and
     * completePending must stay in step.
     */
    private val pendingDirectory = File(context.filesDir, "pending_recordings")
    /**
     * Both addSubmission and retryPendingUploads take this lock, so uploads through this instance
     * run one at a time and a queued entry is not sent from both paths at once.
     */
    private val uploadMutex = Mutex()

    /**
     * Polls the submissions table with a 20,000 ms interval argument, keeping only rows whose
     * contributor_id equals userId and mapping each decoded DTO to the domain model.
     */
    override fun getSubmissions(userId: String): Flow<List<RecordingSubmission>> =
        pollingFlow(emptyList(), intervalMillis = 20_000) {
        client.from("recording_submissions")
            .select {
                filter { eq("contributor_id", userId) }
            }
            .decodeList<SubmissionDto>()
            .map(SubmissionDto::toDomain)
    }

    /**
     * Reflects the local queue rather than the server: a task id is present while a pending row
     * for it exists, and repeated ids collapse in the set.
     */
    override fun getPendingUploadTaskIds(userId: String): Flow<Set<String>> =
        pendingUploadDao.observeTaskIdsByUser(userId).map { it.toSet() }

    override suspend fun addSubmission(
        submission: RecordingSubmission,
        onProgress: (Int) -> Unit,
    ) {
        // Progress runs 0, 3 after copying, 5 after queuing, 8 to 99 inside uploadSubmission, and
        // 100 on success.
        onProgress(0)
        // The returned copy points at the queued files, and that copy, not the caller's
        // submission, is stored and uploaded.
        val queuedSubmission = persistAudioForRetry(submission)
        onProgress(3)
        // The pending row is written before any network call, so a failure or process death after
        // this point leaves the recording for retryPendingUploads.
        pendingUploadDao.upsert(queuedSubmission.toPendingEntity())
        onProgress(5)
        try {
            // The lock covers completePending too, so a waiting retry cannot pick up this row
            // between the upload finishing and the row being deleted.
            uploadMutex.withLock {
                uploadSubmission(queuedSubmission, onProgress)
                completePending(queuedSubmission)
                onProgress(100)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown unwrapped so it propagates as cancellation; the pending row
            // and files stay queued.
            throw cancellation
        } catch (throwable: Throwable) {
            if (throwable.causeChainContains("TASK_SUBMISSION_ALREADY_PENDING")) {
                // The server already holds this submission, so the local retry state is cleared too.
                try {
                    completePending(queuedSubmission)
                } catch (cleanupError: Throwable) {
                    // The cleanup error is attached as suppressed so the server error stays the
                    // primary cause.
                    throwable.addSuppressed(cleanupError)
                }
                // The rethrown exception's message is the marker string itself, with the original
                // error kept as its cause.
                throw IllegalStateException("TASK_SUBMISSION_ALREADY_PENDING", throwable)
            }
            // Any other failure keeps the pending row and copied files so a later retry can send
            // them.
            throw IllegalStateException(
                "Recording saved locally; automatic upload will retry when the connection returns.",
                throwable,
            )
        }
    }

    /**
     * Can be run again after a partial attempt: the server row's status decides which steps still
     * need doing, and the storage uploads overwrite earlier objects.
     */
    private suspend fun uploadSubmission(
        submission: RecordingSubmission,
        onProgress: (Int) -> Unit = {},
    ) {
        // getSubmissionById yields null on any error as well as on a missing row, so a failed
        // lookup also leads to the insert path.
        val existingStatus = getSubmissionById(submission.id)?.status
        // Cases: null inserts a row and uploads; UPLOADING skips the insert and re-sends the
        // files; any other status, such as under review, ends here.
        if (existingStatus != null && existingStatus != SubmissionStatus.UPLOADING) {
            // The server record is already past the uploading stage; nothing left to send.
            onProgress(100)
            return
        }

        val audioFile = File(submission.audioFilePath)
        val processedAudioFile = submission.processedAudioFilePath?.let(::File)
        // A failed require throws IllegalArgumentException, which addSubmission wraps into its
        // "saved locally" error.
        require(audioFile.exists()) { "The raw recorded audio file was not found." }
        require(processedAudioFile == null || processedAudioFile.exists()) {
            "The processed audio file was not found."
        }

        // first() throws NoSuchElementException when no profile row matches, ending the attempt
        // before any row is inserted.
        val profile = client.from("profiles")
            .select { filter { eq("id", submission.contributorId) } }
            .decodeList<ProfileDto>()
            .first()
        onProgress(8)
        val metadata = telemetryRepository.currentMetadata()

        // Nullable numeric fields are added only when present, so absent values are left out of
        // the JSON, while string profile fields fall back to empty strings.
        val metadataJson = buildJsonObject {
            put("profile", buildJsonObject {
                profile.birthYear?.let { put("birth_year", it) }
                put("age_range", profile.ageRange.orEmpty())
                put("gender", profile.gender.orEmpty())
                put("birth_wilaya", profile.birthWilaya.orEmpty())
                // Uses residenceWilaya, then wilaya, then an empty string.
                put("residence_wilaya", profile.residenceWilaya ?: profile.wilaya.orEmpty())
                put("primary_language", profile.primaryLanguage.orEmpty())
                put("other_languages", buildJsonArray { profile.otherLanguages.forEach { add(it) } })
                put("accent_description", profile.accentDescription.orEmpty())
                put("french_use_frequency", profile.frenchUseFrequency.orEmpty())
                put("preferred_gift_type", profile.preferredGiftType.orEmpty())
                put("education_level", profile.educationLevel.orEmpty())
                put("lycee_name", profile.lyceeName.orEmpty())
                put("university_name", profile.universityName.orEmpty())
            })
            put("device", buildJsonObject {
                put("installation_id_hash", metadata.installationIdHash)
                put("app_version", metadata.appVersion)
                put("app_build", metadata.appBuild)
                put("platform", metadata.platform)
                put("os_version", metadata.osVersion)
                put("device_model", metadata.deviceModel)
                put("device_manufacturer", metadata.deviceManufacturer)
                put("locale", metadata.locale)
                put("timezone", metadata.timezone)
            })
            put("audio", buildJsonObject {
                put("format", submission.audioFormat)
                put("sample_rate_hz", submission.sampleRateHz)
                put("channel_count", submission.channelCount)
                put("bit_depth", submission.bitDepth)
                put("duration_ms", submission.durationMs)
                submission.processedDurationMs?.let { put("processed_duration_ms", it) }
                submission.snrDb?.let { put("snr_db", it) }
                submission.clippingPercentage?.let { put("clipping_percentage", it) }
                submission.silencePercentage?.let { put("silence_percentage", it) }
                submission.leadingSilenceMs?.let { put("leading_silence_ms", it) }
                submission.trailingSilenceMs?.let { put("trailing_silence_ms", it) }
                submission.meanVolumeDbfs?.let { put("mean_volume_dbfs", it) }
                submission.automaticQualityPassed?.let { put("automatic_quality_passed", it) }
            })
        }

        // Paths depend only on contributor and submission ids, so every attempt writes to the same
        // storage objects.
        val storagePath = "${submission.contributorId}/${submission.id}.wav"
        val processedStoragePath = processedAudioFile?.let {
            "${submission.contributorId}/${submission.id}.processed.wav"
        }

        // The row is inserted with status "uploading" before any file is sent; if an upload then
        // fails, the next attempt sees UPLOADING and goes straight to the uploads.
        if (existingStatus == null) {
            val payload = SubmissionInsertDto(
                id = submission.id,
                taskId = submission.taskId,
                contributorId = submission.contributorId,
                audioPath = storagePath,
                processedAudioPath = processedStoragePath,
                durationSec = submission.durationSec,
                durationMs = submission.durationMs,
                processedDurationMs = submission.processedDurationMs,
                processedAudioAvailable = processedAudioFile != null,
                audioFormat = submission.audioFormat,
                sampleRateHz = submission.sampleRateHz,
                channelCount = submission.channelCount,
                bitDepth = submission.bitDepth,
                snrDb = submission.snrDb,
                clippingPercentage = submission.clippingPercentage,
                silencePercentage = submission.silencePercentage,
                leadingSilenceMs = submission.leadingSilenceMs,
                trailingSilenceMs = submission.trailingSilenceMs,
                meanVolumeDbfs = submission.meanVolumeDbfs,
                automaticQualityPassed = submission.automaticQualityPassed,
                audioSha256 = audioFile.sha256Hex(),
                metadata = metadataJson,
                status = "uploading",
            )
            client.from("recording_submissions").insert(listOf(payload))
        }

        onProgress(10)
        // With a processed file the raw upload maps to 10–50 and the processed one to 50–94;
        // without one the raw upload takes 10–94.
        val uploadProgressEnd = if (processedAudioFile != null) 50 else 94
        uploadFileWithProgress(
            storagePath = storagePath,
            file = audioFile,
            progressStart = 10,
            progressEnd = uploadProgressEnd,
            onProgress = onProgress,
        )
        if (processedAudioFile != null && processedStoragePath != null) {
            uploadFileWithProgress(
                storagePath = processedStoragePath,
                file = processedAudioFile,
                progressStart = 50,
                progressEnd = 94,
                onProgress = onProgress,
            )
        }
        onProgress(96)

        // Filtering on both id and contributor_id limits the status change to this contributor's
        // row.
        client.from("recording_submissions")
            .update(SubmissionStatusUpdateDto("under_review")) {
                filter {
                    eq("id", submission.id)
                    eq("contributor_id", submission.contributorId)
                }
            }
        onProgress(99)
    }

    /**
     * Maps each upload status the storage flow emits linearly into the range from progressStart to
     * progressEnd.
     */
    private suspend fun uploadFileWithProgress(
        storagePath: String,
        file: File,
        progressStart: Int,
        progressEnd: Int,
        onProgress: (Int) -> Unit,
    ) {
        // upsert = true lets a retry overwrite an object left by an earlier attempt instead of
        // failing on it.
        client.storage.from("recordings").uploadAsFlow(
            storagePath,
            file,
        ) { upsert = true }.collect { progressStatus ->
            val progressPercentage = when (progressStatus) {
                is UploadStatus.Progress -> {
                    // A zero or negative content length yields 0 rather than dividing by zero; for
                    // example, 3,000 of 12,000 bytes gives 25, and the result is clamped to 0–100.
                    progressStatus.contentLength.takeIf { it > 0L }?.let { totalBytes ->
                        (progressStatus.totalBytesSend * 100L / totalBytes)
                            .coerceIn(0L, 100L)
                            .toInt()
                    } ?: 0
                }

                is UploadStatus.Success -> 100
            }
            // Integer arithmetic truncates: with start 10, end 50 and 25 percent this gives 10 +
            // 40 * 25 / 100 = 20.
            val scaledProgress =
                progressStart + ((progressEnd - progressStart) * progressPercentage / 100)
            onProgress(scaledProgress)
        }
    }

    /**
     * Returns how many queued entries were uploaded in this call; dropped or still-failing entries
     * are not counted.
     */
    override suspend fun retryPendingUploads(userId: String): Int = uploadMutex.withLock {
        var uploadedCount = 0
        pendingUploadDao.getByUser(userId).forEach { queuedEntity ->
            val queuedSubmission = queuedEntity.toDomain()
            // An entry whose raw or processed copy is gone cannot be sent, so it is removed from
            // the queue without being counted.
            val localAudioMissing = !File(queuedSubmission.audioFilePath).exists() ||
                queuedSubmission.processedAudioFilePath?.let { !File(it).exists() } == true
            if (localAudioMissing) {
                completePending(queuedSubmission)
                return@forEach
            }

            // A failure other than the already-pending marker leaves the entry queued for the next
            // call; only successes are counted, and a cancellation ends the loop.
            runCatching { uploadSubmission(queuedSubmission) }
                .onSuccess {
                    // The row is cleared only after the server row reaches a status past
                    // uploading, or was already past it.
                    completePending(queuedSubmission)
                    uploadedCount++
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // The server already holds this submission, so the entry is dropped but not
                    // counted.
                    if (throwable.causeChainContains("TASK_SUBMISSION_ALREADY_PENDING")) {
                        completePending(queuedSubmission)
                    }
                }
        }
        uploadedCount
    }

    private suspend fun persistAudioForRetry(
        submission: RecordingSubmission,
    ): RecordingSubmission = withContext(Dispatchers.IO) {
        pendingDirectory.mkdirs()
        val rawSource = File(submission.audioFilePath)
        val processedSource = submission.processedAudioFilePath?.let(::File)
        require(rawSource.exists()) { "The raw recorded audio file was not found." }
        require(processedSource == null || processedSource.exists()) {
            "The processed audio file was not found."
        }

        val rawTarget = File(pendingDirectory, "${submission.id}.raw.wav")
        // copyTo with overwrite deletes an existing target before copying, so copying a file onto
        // itself would lose it; the canonical check skips that when the source already is the
        // queued file.
        if (rawSource.canonicalPath != rawTarget.canonicalPath) {
            rawSource.copyTo(rawTarget, overwrite = true)
        }
        val processedTarget = processedSource?.let { source ->
            File(pendingDirectory, "${submission.id}.processed.wav").also { target ->
                if (source.canonicalPath != target.canonicalPath) {
                    source.copyTo(target, overwrite = true)
                }
            }
        }

        // Only the two paths change; every other field is carried over from the input.
        submission.copy(
            audioFilePath = rawTarget.absolutePath,
            processedAudioFilePath = processedTarget?.absolutePath,
        )
    }

    /**
     * Deletes the row first, then both possible copies; File.delete returns false for a missing
     * file, so the call also works when there is no processed copy.
     */
    private suspend fun completePending(submission: RecordingSubmission) {
        pendingUploadDao.delete(submission.id)
        withContext(Dispatchers.IO) {
            File(pendingDirectory, "${submission.id}.raw.wav").delete()
            File(pendingDirectory, "${submission.id}.processed.wav").delete()
        }
    }

    /**
     * Status and the filtered flag are not stored in the entity; the reverse mapping below
     * rebuilds them.
     */
    private fun RecordingSubmission.toPendingEntity() = PendingUploadEntity(
        id = id,
        taskId = taskId,
        contributorId = contributorId,
        rawAudioFilePath = audioFilePath,
        processedAudioFilePath = processedAudioFilePath,
        durationSec = durationSec,
        durationMs = durationMs,
        processedDurationMs = processedDurationMs,
        snrDb = snrDb,
        clippingPercentage = clippingPercentage,
        silencePercentage = silencePercentage,
        leadingSilenceMs = leadingSilenceMs,
        trailingSilenceMs = trailingSilenceMs,
        meanVolumeDbfs = meanVolumeDbfs,
        automaticQualityPassed = automaticQualityPassed,
        createdAt = createdAt,
    )

    /**
     * Queued entries always come back as UPLOAD_FAILED. isFiltered is derived from
     * whether a processed path was stored.
     */
    private fun PendingUploadEntity.toDomain() = RecordingSubmission(
        id = id,
        taskId = taskId,
        contributorId = contributorId,
        audioFilePath = rawAudioFilePath,
        processedAudioFilePath = processedAudioFilePath,
        durationSec = durationSec,
        durationMs = durationMs,
        processedDurationMs = processedDurationMs,
        isFiltered = processedAudioFilePath != null,
        snrDb = snrDb,
        clippingPercentage = clippingPercentage,
        silencePercentage = silencePercentage,
        leadingSilenceMs = leadingSilenceMs,
        trailingSilenceMs = trailingSilenceMs,
        meanVolumeDbfs = meanVolumeDbfs,
        automaticQualityPassed = automaticQualityPassed,
        status = SubmissionStatus.UPLOAD_FAILED,
        createdAt = createdAt,
    )

    /**
     * Any failure, including no matching row, a network error or a decode error, becomes null.
     */
    override suspend fun getSubmissionById(id: String): RecordingSubmission? {
        return runCatching {
            client.from("recording_submissions")
                .select { filter { eq("id", id) } }
                .decodeList<SubmissionDto>()
                .first()
                .toDomain()
        }.getOrNull()
    }
}
