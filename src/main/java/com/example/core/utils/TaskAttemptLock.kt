/*
 * Decides which tasks the participant cannot start again by merging three sources: server
 * submissions still in play, locally queued uploads and tasks just submitted. The result is a set,
 * so a task named by several sources appears only once. The stale window is 7,200,000 ms: an
 * UPLOADING submission last updated 3 hours before nowMillis no longer blocks, while one updated 1
 * hour before still does.
 */
package com.example.core.utils

import com.example.domain.model.RecordingSubmission
import com.example.domain.model.SubmissionStatus

/**
 * Uploads not updated within this window are treated as stale and no longer
 * block the task, so the participant may retry.
 */
internal const val STALE_UPLOAD_TIMEOUT_MILLIS = 2L * 60L * 60L * 1000L

/**
 * Task IDs the participant may not attempt again right now.
 */
internal fun blockingTaskIds(
    submissions: List<RecordingSubmission>,
    pendingUploadTaskIds: Set<String>,
    recentlySubmittedTaskIds: Set<String>,
    nowMillis: Long = System.currentTimeMillis(),
): Set<String> = buildSet {
    // Accepted, rejected and cancelled submissions never block. Uploads idle past two hours also
    // stop blocking.
    submissions
        .asSequence()
        .filterNot { submission ->
            submission.status == SubmissionStatus.ACCEPTED ||
                submission.status == SubmissionStatus.REJECTED ||
                submission.status == SubmissionStatus.CANCELLED ||
                (submission.status == SubmissionStatus.UPLOADING &&
                    submission.updatedAt < nowMillis - STALE_UPLOAD_TIMEOUT_MILLIS)
        }
        .forEach { add(it.taskId) }
    // Pending and just-submitted tasks block even before a matching submission appears.
    addAll(pendingUploadTaskIds)
    addAll(recentlySubmittedTaskIds)
}
