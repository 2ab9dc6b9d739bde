/*
 * Calls the container's recording repository directly, without UI, while SupabaseStub serves
 * storage and REST. AppRule signs in a new user whose profile carries a birth_wilaya, and stores
 * the id for building submissions. Each test writes its audio bytes into the cache directory and
 * then inspects the stub's rows, stored objects and request log, the repository's pending-task
 * flow and the pending_recordings directory. The tests cover three paths: a successful upload with
 * progress, a storage failure that is queued and retried, and a server refusal that is not queued.
 */
package com.example.backend

import androidx.test.core.app.ApplicationProvider
import com.example.TadwinApplication
import com.example.domain.model.RecordingSubmission
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import com.example.testing.AppRule
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Upload, queue on failure, already-pending and retry through the container's repository. */
@RunWith(RobolectricTestRunner::class)
class RecordingUploadTest {
    private lateinit var userId: String
    /**
     * The profile's birth_wilaya is expected to show up later in the submission insert body.
     */
    @get:Rule val app = AppRule { userId = signInNewUser(profile = obj("birth_wilaya" to "16 - Alger")) }

    private val context get() = ApplicationProvider.getApplicationContext<TadwinApplication>()
    private val repository get() = context.container.recordingRepository
    private val pendingDir get() = File(context.filesDir, "pending_recordings")

    /**
     * Writes a raw file of 48 000 bytes and, unless processed is false, a processed file of 30 000
     * bytes. Both get a fresh UUID as the submission id. The bytes follow their index rather than
     * all being zero, so the byte comparisons after a retry can detect wrong content.
     */
    private fun submission(processed: Boolean = true): RecordingSubmission {
        val id = UUID.randomUUID().toString()
        fun wav(name: String, size: Int) = File(context.cacheDir, "$id.$name.wav").apply { writeBytes(ByteArray(size) { it.toByte() }) }
        return RecordingSubmission(id = id, taskId = "task-read-weather", contributorId = userId,
            audioFilePath = wav("raw", 48_000).path, processedAudioFilePath = if (processed) wav("ai", 30_000).path else null,
            durationSec = 3, snrDb = 21.5)
    }

    /**
     * single throws unless exactly one row has this id, so a duplicate insert also fails the test.
     */
    private fun status(id: String) =
        SupabaseStub.rows("recording_submissions").single { it["id"]!!.jsonPrimitive.content == id }["status"]!!.jsonPrimitive.content
    /**
     * first() takes the flow's current value and then stops collecting.
     */
    private fun pendingTaskIds() = runBlocking { repository.getPendingUploadTaskIds(userId).first() }

    /** Calls addSubmission and returns the message of the error it throws. */
    private fun failedAdd(s: RecordingSubmission): String = runBlocking {
        // fail throws AssertionError, which this catch does not take, so a call that succeeds
        // still fails the test. Only an IllegalStateException yields its message.
        try { repository.addSubmission(s); fail("upload should fail"); "" } catch (e: IllegalStateException) { e.message!! }
    }

    @Test
    fun uploadReportsProgressAndSendsTheProfileAndDeviceMetadata() = runBlocking {
        val s = submission()
        val progress = mutableListOf<Int>()
        repository.addSubmission(s) { progress += it }

        // Progress must never go down: the list equals its sorted copy.
        assertEquals(progress.sorted(), progress)
        assertEquals(listOf(0, 100), listOf(progress.first(), progress.last()))
        // At least one value strictly between the ends proves that intermediate progress was
        // reported. The list itself is the failure message.
        assertTrue(progress.toString(), progress.any { it in 11..93 })
        val insert = SupabaseStub.requests.single { it.method == "POST" && it.path == "/rest/v1/recording_submissions" }
        val hash = context.container.telemetryRepository.currentMetadata().installationIdHash
        // The insert body must carry the initial uploading status, the profile field, this
        // installation's hash and the SNR value.
        listOf("\"status\":\"uploading\"", "\"birth_wilaya\":\"16 - Alger\"", "\"installation_id_hash\":\"$hash\"", "\"snr_db\":21.5")
            .forEach { assertTrue(it, it in insert.body) }
        // The row was inserted as uploading and has moved to under_review once the upload
        // finished.
        assertEquals("under_review", status(s.id))
    }

    @Test
    fun failedUploadIsSavedLocallyAndTheRetrySendsIt() {
        val s = submission()
        SupabaseStub.fail("/storage/v1/object/recordings")
        // A failed storage upload surfaces as an error whose message mentions local saving.
        assertTrue(failedAdd(s).contains("saved locally"))
        assertEquals(setOf(s.taskId), pendingTaskIds())
        // Both files are copied under their own names, raw and processed, for the later retry.
        assertEquals(setOf("${s.id}.raw.wav", "${s.id}.processed.wav"), pendingDir.list()!!.toSet())
        // The row already exists and stays uploading, so the insert happens before the storage
        // upload.
        assertEquals("uploading", status(s.id))

        // The retry reports one sent submission and moves the existing row forward.
        assertEquals(1, runBlocking { repository.retryPendingUploads(userId) })
        assertEquals("under_review", status(s.id))
        // Still exactly one row, so the retry does not insert again.
        assertEquals(1, SupabaseStub.rows("recording_submissions").size)
        val objects = SupabaseStub.objects()
        // The stored object keys are built from the user id and the submission id. The processed
        // file uses a .processed.wav suffix, and both must match the original bytes.
        assertArrayEquals(File(s.audioFilePath).readBytes(), objects["recordings/$userId/${s.id}.wav"])
        assertArrayEquals(File(s.processedAudioFilePath!!).readBytes(), objects["recordings/$userId/${s.id}.processed.wav"])
        assertEquals(emptySet<String>(), pendingTaskIds())
        assertEquals(emptyList<String>(), pendingDir.list()!!.toList())
    }

    @Test
    fun alreadyPendingSubmissionIsNotKeptForRetry() {
        val s = submission(processed = false)
        // The row insert itself is refused with status 400 and this message.
        SupabaseStub.fail("POST /rest/v1/recording_submissions", status = 400, message = "TASK_SUBMISSION_ALREADY_PENDING")
        assertEquals("TASK_SUBMISSION_ALREADY_PENDING", failedAdd(s))
        // A refusal from the server is not queued: no pending task, no copied files, and nothing
        // to retry.
        assertEquals(emptySet<String>(), pendingTaskIds())
        assertEquals(emptyList<String>(), pendingDir.list()!!.toList())
        assertEquals(0, runBlocking { repository.retryPendingUploads(userId) })
    }
}
