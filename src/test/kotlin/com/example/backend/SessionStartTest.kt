/*
 * Starts the full app with a consented, signed-in user who already has one failed upload queued.
 * AppRule prepares all of this before the compose rule launches MainActivity. The test checks that
 * starting the session retries the queue and writes a session_logs row. It then checks that a
 * network-available callback retries a second queued upload, and that an analytics call writes its
 * row. Row contents are read back from SupabaseStub's tables.
 */
package com.example.backend

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.MainActivity
import com.example.TadwinApplication
import com.example.domain.model.RecordingSubmission
import com.example.shell.completeProfile
import com.example.shell.consentedUser
import com.example.stub.SupabaseStub
import com.example.testing.AppRule
import com.example.testing.waitFor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** From the app's start: queued uploads are retried at session start and when the network returns; telemetry rows. */
@RunWith(RobolectricTestRunner::class)
class SessionStartTest {
    private lateinit var userId: String
    private lateinit var queued: RecordingSubmission
    /**
     * Order 0 makes sure the user, the sign-in and the queued upload all exist before the activity
     * starts.
     */
    @get:Rule(order = 0) val app = AppRule {
        userId = consentedUser("session@example.com", completeProfile())
        signIn("session@example.com")
        queued = queueFailedUpload()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val context get() = app.app as TadwinApplication

    private fun status(id: String) = SupabaseStub.rows("recording_submissions")
        .single { it["id"]!!.jsonPrimitive.content == id }["status"]!!.jsonPrimitive.content

    /** An addSubmission whose storage upload fails, so it stays queued in Room. */
    private fun queueFailedUpload(): RecordingSubmission {
        val id = UUID.randomUUID().toString()
        val raw = File(context.cacheDir, "$id.wav").apply { writeBytes(ByteArray(8_000)) }
        val s = RecordingSubmission(id = id, taskId = "task-read-weather", contributorId = userId, audioFilePath = raw.path, durationSec = 2)
        SupabaseStub.fail("/storage/v1/object/recordings")
        runBlocking { runCatching { context.container.recordingRepository.addSubmission(s) } }
        assertEquals("uploading", status(id))
        return s
    }

    @Test
    fun queuedUploadsAreSentAtSessionStartAndWhenTheNetworkReturns() {
        // Nothing is retried by hand here, so this status change can only come from the app's own
        // session start.
        compose.waitFor { status(queued.id) == "under_review" }
        compose.waitFor { SupabaseStub.rows("session_logs").isNotEmpty() }
        val log = SupabaseStub.rows("session_logs").single()
        assertEquals(userId, log["user_id"]!!.jsonPrimitive.content)
        assertEquals(context.container.telemetryRepository.currentMetadata().installationIdHash, log["installation_id_hash"]!!.jsonPrimitive.content)
        // The log row must carry exactly these platform and app_build values.
        assertEquals(listOf("android", "17"), listOf("platform", "app_build").map { log[it]!!.jsonPrimitive.content })

        // Queued after the session has already started, so only the network callback can send it.
        val second = queueFailedUpload()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every callback the app registered with the shadow
        // ConnectivityManager, as if the network had come back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // The queue is cleared (Room row and copied files) once the row is under review.
        compose.waitFor { File(context.filesDir, "pending_recordings").list()!!.isEmpty() }
        assertEquals("under_review", status(second.id))

        runBlocking { context.container.analyticsRepository.trackContributionStarted() }
        // single asserts that this call is the only analytics event recorded so far.
        val event = SupabaseStub.rows("analytics_events").single()
        assertEquals(listOf(userId, "contribution_started"), listOf("user_id", "event_name").map { event[it]!!.jsonPrimitive.content })
    }
}
