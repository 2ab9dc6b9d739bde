/*
 * Unit tests for two pure upload helpers, run without an Android runner. blockingTaskIds decides
 * which tasks stay blocked from a list of submissions, two extra id sets and a current time.
 * mapUploadProgress places a progress value inside a band.
 */
package com.example.backend

import com.example.core.utils.STALE_UPLOAD_TIMEOUT_MILLIS
import com.example.core.utils.blockingTaskIds
import com.example.core.utils.mapUploadProgress
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.SubmissionStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class UploadRulesTest {
    /**
     * Ten timeouts keeps now minus one timeout well above zero.
     */
    private val now = 10L * STALE_UPLOAD_TIMEOUT_MILLIS

    /**
     * The id equals the task id, so the expected blocked set can list task ids directly.
     */
    private fun submission(taskId: String, status: SubmissionStatus, updatedAt: Long = now) =
        RecordingSubmission(id = taskId, taskId = taskId, contributorId = "u", audioFilePath = "a.wav",
            durationSec = 5, status = status, createdAt = updatedAt, updatedAt = updatedAt)

    @Test
    fun finishedAndStaleSubmissionsDoNotBlockButPendingOnesDo() {
        val submissions = listOf(
            submission("accepted", SubmissionStatus.ACCEPTED),
            submission("rejected", SubmissionStatus.REJECTED),
            submission("cancelled", SubmissionStatus.CANCELLED),
            submission("stale", SubmissionStatus.UPLOADING, now - STALE_UPLOAD_TIMEOUT_MILLIS - 1),
            submission("uploading", SubmissionStatus.UPLOADING, now - STALE_UPLOAD_TIMEOUT_MILLIS + 1),
            submission("review", SubmissionStatus.UNDER_REVIEW),
            submission("admin", SubmissionStatus.NEEDS_ADMIN_REVIEW),
        )
        // Finished statuses and an upload one millisecond past the timeout do not block. An upload
        // one millisecond inside the timeout, the review statuses and every id in both extra sets
        // do.
        val blocked = blockingTaskIds(submissions, setOf("queued"), setOf("just-sent"), now)
        assertEquals(setOf("uploading", "review", "admin", "queued", "just-sent"), blocked)
    }

    @Test
    fun uploadProgressMapsIntoItsBand() {
        // 50 of 100 lands halfway between 20 and 60, giving 40. A zero total gives 20, and 500 of
        // 100 is held at 60. With 50 and then 40 as the band edges, 10 of 100 gives 50.
        assertEquals(40, mapUploadProgress(50, 100, 20, 60))
        assertEquals(20, mapUploadProgress(50, 0, 20, 60))
        assertEquals(60, mapUploadProgress(500, 100, 20, 60))
        assertEquals(50, mapUploadProgress(10, 100, 50, 40))
    }
}
