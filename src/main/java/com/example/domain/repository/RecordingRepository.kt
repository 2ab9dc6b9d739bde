package com.example.domain.repository

import com.example.domain.model.RecordingSubmission
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for reading and syncing recording submissions.
 */
interface RecordingRepository {
    
    /**
     * Adds a new recording submission, reporting progress through [onProgress].
     */
    suspend fun addSubmission(submission: RecordingSubmission, onProgress: (Int) -> Unit = {})

    /**
     * Returns a reactive stream of recording submissions for the given user ID.
     */
    fun getSubmissions(userId: String): Flow<List<RecordingSubmission>>

    /**
     * Returns a reactive stream emitting the set of task IDs with pending uploads.
     */
    fun getPendingUploadTaskIds(userId: String): Flow<Set<String>>

    /**
     * Retries pending upload records. Returns a count.
     */
    suspend fun retryPendingUploads(userId: String): Int

    /**
     * Gets a single submission by id.
     */
    suspend fun getSubmissionById(id: String): RecordingSubmission?
}
