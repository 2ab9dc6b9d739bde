/*
 * Keeps an in-memory list of recording submissions in one MutableStateFlow, seeded with three
 * entries for one contributor. getSubmissions maps every new list value to a per-contributor view.
 * getSubmissionById reads the latest value once. addSubmission replaces the whole list, so active
 * collectors see the new entry. There are never any pending uploads, and retrying always reports
 * zero.
 */
package com.example.data.fake

import com.example.domain.model.RecordingSubmission
import com.example.domain.model.SubmissionStatus
import com.example.domain.repository.RecordingRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class FakeRecordingRepository : RecordingRepository {
    /**
     * The createdAt values are computed once, at construction, relative to the current time. Their
     * ages are fixed while the instance lives: sub-2 is the newest, then sub-3, then sub-1. Only
     * sub-1 is ACCEPTED with a nonzero qualityScore.
     */
    private val submissionsState = MutableStateFlow(
        listOf(
            RecordingSubmission(
                id = "sub-1",
                taskId = "task-scripted-1",
                contributorId = "user-contributor-1",
                audioFilePath = "/demo/audio_1.wav",
                durationSec = 5,
                status = SubmissionStatus.ACCEPTED,
                qualityScore = 10.0,
                createdAt = System.currentTimeMillis() - 86400000
            ),
            RecordingSubmission(
                id = "sub-2",
                taskId = "task-scripted-2",
                contributorId = "user-contributor-1",
                audioFilePath = "/demo/audio_2.wav",
                durationSec = 6,
                status = SubmissionStatus.UNDER_REVIEW,
                qualityScore = 0.0,
                createdAt = System.currentTimeMillis() - 3600000
            ),
            RecordingSubmission(
                id = "sub-3",
                taskId = "task-spontaneous-1",
                contributorId = "user-contributor-1",
                audioFilePath = "/demo/audio_3.wav",
                durationSec = 22,
                status = SubmissionStatus.REJECTED,
                rejectionReason = "Excessive background noise",
                qualityScore = 0.0,
                createdAt = System.currentTimeMillis() - 7200000
            )
        )
    )

    /**
     * Each emitted list is filtered again by contributorId. An unknown userId yields an empty
     * list. With the seed data, "user-contributor-1" receives all three entries.
     */
    override fun getSubmissions(userId: String): Flow<List<RecordingSubmission>> =
        submissionsState.map { submissions -> submissions.filter { it.contributorId == userId } }

    override fun getPendingUploadTaskIds(userId: String): Flow<Set<String>> =
        flowOf(emptySet())

    /**
     * Progress jumps straight to 100 before the list changes. The new submission is prepended, so
     * it comes first. An id that already exists is not replaced: both entries stay, and
     * getSubmissionById then finds the newer one first.
     */
    override suspend fun addSubmission(submission: RecordingSubmission, onProgress: (Int) -> Unit) {
        onProgress(100)
        submissionsState.value = listOf(submission) + submissionsState.value
    }

    /**
     * Searches a single snapshot instead of collecting the flow, and returns null when no id
     * matches.
     */
    override suspend fun getSubmissionById(id: String): RecordingSubmission? =
        submissionsState.value.find { it.id == id }

    override suspend fun retryPendingUploads(userId: String): Int = 0
}
